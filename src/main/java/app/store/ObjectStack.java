package app.store;

/**
 * Despite the name this is first in, first out: pop takes from top, the oldest value, and push
 * appends after bottom, the newest.
 */
public final class ObjectStack {

	/**
	 * 最先加入的值对应的 node, pop 从这里取出
	 */
	private StackNode top = null;
	/**
	 * 最后加入的值对应的 node
	 */
	private StackNode bottom = null;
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
		this.top = null;
		this.bottom = null;
		this.size = 0;
		System.gc();
	}
	
	/**
	 * 将值加入末尾
	 */
	public final void push(Object object) {
		StackNode iespecialNode = new StackNode(this);
		iespecialNode.next = null;
		iespecialNode.value = object;
		// With a single node bottom may still be null, so the second node is linked through top;
		// after that bottom always holds the tail.
		if( this.size == 0 )
			this.top = iespecialNode;
		else if( this.size == 1 )
		{
			this.bottom = iespecialNode;
			this.top.next = this.bottom;
		}
		else
		{
			this.bottom.next = iespecialNode;
			this.bottom = iespecialNode;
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
		Object obj = this.top.value;
		this.top = this.top.next;
		this.size--;
		return obj;
	}

	
}
