package unnamed;

/**
 * 地图使用的链表节点
 */
final class Box {

    int col;
    int row;
    /**
     * 路径上的前一个节点
     */
    Box parent;
    /**
     * 从起点到当前 Box的代价
     */
    int cost;
    /**
     * 从当前 Box到终点的估计代价
     */
    int estimate;
    /**
     * 代价与估计代价之和
     */
    int total;


    public Box(int col, int row, int cost, int estimate){
        this.col = col;
        this.row = row;

        this.cost = cost;
        // total is cost + estimate: cost 10 and estimate 30 give total 40.
        this.estimate = estimate;
        total = cost + estimate;
    }
}
