package app.store;

/**
 * Despite the name this is first in, first out: pop takes from first, the oldest value, and push
 * appends after last, the newest.
 */
public final class ObjectStack {

	/**
	 * 最先加入的值对应的 node, pop 从这里取出
	 */
	private StackNode first = null;
	/**
	 * 最后加入的值对应的 node
	 */
	private StackNode last = null;
	/**
	 * 堆栈大小
	 */
	private int size = 0;
	
	/**
	 * 堆栈是否为空
	 */
	public final boolean isEmpty(){
		if( this.size == 0 )
			return true;
		return false;
	}
	
	/**
	 * 清空堆栈
	 */
	public final void clear() {
		this.first = null;
		this.last = null;
		this.size = 0;
		System.gc();
	}
	
	/**
	 * 将值加入末尾
	 */
	public final void push(Object object) {
		StackNode node = new StackNode(this);
		node.next = null;
		node.value = object;
		// With a single node last may still be null, so the second node is linked through first;
		// after that last always holds the tail.
		if( this.size == 0 )
			this.first = node;
		else if( this.size == 1 )
		{
			this.last = node;
			this.first.next = this.last;
		}
		else
		{
			this.last.next = node;
			this.last = node;
		}
		this.size++;
	}
	
	/**
	 * 取出并返回最先加入的值, 为空时返回 null
	 */
	public final Object pop(){
		// A pushed null pops as null, the same as an empty stack.
		if( this.size == 0 )
			return null;
		Object obj = this.first.value;
		this.first = this.first.next;
		this.size--;
		return obj;
	}

	
}
