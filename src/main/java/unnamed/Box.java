package unnamed;

/**
 * 地图使用的链表节点
 */
final class Box {

    int top;
    int depth;
    /**
     * 当前节点的下一个节点
     */
    Box next;
    /**
     * 当前 Box的x值
     */
    int x;
    /**
     * 当前 Box的宽度
     */
    int width;
    /**
     * 当前 Box的右侧的位置
     */
    int right;


    public Box(MapLoader map, int top, int depth, int startX, int endX){
        this.top = top;
        this.depth = depth;

        x = startX;
        // endX is stored as the width, so right is startX + endX: startX 10 and endX 30 give right
        // 40.
        width = endX;
        right = x + width;
    }
}
