package unnamed;

/**
 * 地图使用的链表节点
 */
final class Box {

    int col;
    int row;
    /**
     * 当前节点的下一个节点
     */
    Box parent;
    /**
     * 当前 Box的cost值
     */
    int cost;
    /**
     * 当前 Box的宽度
     */
    int estimate;
    /**
     * 当前 Box的右侧的位置
     */
    int total;


    public Box(MapLoader map, int col, int row, int startX, int endX){
        this.col = col;
        this.row = row;

        cost = startX;
        // endX is stored as the estimate, so total is startX + endX: startX 10 and endX 30 give total
        // 40.
        estimate = endX;
        total = cost + estimate;
    }
}
