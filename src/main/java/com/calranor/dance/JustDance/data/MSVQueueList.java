/*
 * An ArrayList used as a queue capped at ten items: enqueue on a full list removes the head first,
 * so the oldest item is dropped.
 */
package com.calranor.dance.JustDance.data;

import java.util.ArrayList;

public class MSVQueueList<Object> extends ArrayList<Object>{
	private static final long serialVersionUID = 7950109895681939993L;
	
	private final int kQueueLimitValue;
	
	public MSVQueueList(){
		super();
		kQueueLimitValue = 10;
	}
	
	public Object dequeue(){
		Object headObject = get(0);
		if(headObject != null){
			remove(0);
		}
		return headObject;
	}
	
	public void enqueue(Object anObject){
		if(this.size() == kQueueLimitValue){
			dequeue();
		}
		add(anObject);
	}
}
