package com.mivotor.fcsdk.android;

/**
 * Represents a class or module that needs to send out notifications to observers.
 * 
 * @param <ListenerType> The type of listener to notify
 */
public interface ListenerTarget<ListenerType> {
	
	/**
	 * Adds an observer to the ListenerTarget. The observer will be notified of notifications until
	 * the observer is removed.
	 * 
	 * @param listener The listener to add to the list of observers.
	 */
	public void addListener(ListenerType listener);
	
	/**
	 * Removes an observer from the ListenerTarget. The observer will no longer be notified of 
	 * notifications.
	 * 
	 * @param listener The listener to remove from the list of observers.
	 */
	public void removeListener(ListenerType listener);

}
