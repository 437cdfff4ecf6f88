/*
 * Node in ObjectStack's linked chain; the constructor ignores its stack argument.
 */
package app.store;

/**
 * @see ObjectStack
 *
 */
final class StackNode {

    /**
     * 当前节点的下一个节点
     */
    StackNode next;
    /**
     * 堆栈内实际压栈的值
     */
    Object    value;

    StackNode(ObjectStack stack) {
    }

}
