package com.fenlador.commons.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Classe DTrigger.
 * 
 * Diffuse des messages (un nom et des données arbitraires) à des listeners ({@link DTriggerReceiver}).
 * Une instance principale ({@link #main()}), une instance supplémentaire ({@link #other()}) et des instances
 * associées à des objets particuliers ({@link #with(Object)}, patron multiton) sont disponibles.
 * Les listeners peuvent filtrer les messages reçus et être déclenchés sur le thread UI de l'application Android.
 */
public class DTrigger {
	
	/**
	 * Interface faisant office de callbacks (listeners), par message.
	 *
	 */
	public static interface DTriggerReceiver {
		/**
		 * Called once per matching listener; data is the array given to trigger and may be null
		 * when a trigger overload without data was used.
		 */
		public void onTriggerMessage(DTrigger t, String message, Object... data);
	}
	
	/**
	 * Exception spécifique si un traitement doit être opéré sur le thread principal d'une application Android.
	 * 
	 * @see DTrigger#setUIThreadHandler(android.os.Handler) setUIThreadHandler().
	 *
	 */
	public static class DTriggerUIThreadHandlerNotSetException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public DTriggerUIThreadHandlerNotSetException() {
			super("DTrigger UI thread handler isn't set, cannot trigger on UI thread from another thread !");
		}
	}
	
	/** Handler du "thread principal", le UI thread, de l'application Android où ce Trigger et ses classes associées est en cours de fonctionnement. */
	protected static Handler uiThreadHandler;
	
	/** Instance primordiale, unique, et générique du DTrigger. */
	protected static DTrigger mainInstance = null;
	
	/** Instance supplémentaire, pour des besoins "anarchiques" occasionnels */
	protected static DTrigger otherInstance = null;
	
	/** Table d'association des instances de Trigger à des objets particuliers, ceci grâce au patron multiton. */
	protected static Map<Object,DTrigger> associatedInstance = null;
	
	/** "Sortie" du DTrigger, servant d'intermédiaire entre la réception d'un message et la diffusion sur les callbacks */
	private class DTriggerOuterObservable extends Observable {
		protected void triggerOutside(DTriggerMessage dtm) {
			this.setChanged();
			this.notifyObservers(dtm);
		}
		protected void destroy() {
			this.deleteObservers();
		}
	}
	
	/** Callback associé au message, avec filtre de message optionnel */
	private class DTriggerOuterObserver implements Observer {
		/** Le DTriggerReceiver devant être notifié. */
		public DTriggerReceiver receiver = null;
		
		/** Éventuel filtre de messages pour ce listener. */
		public List<String> messageFilter = null;
		
		/** Indique si le traitement ultérieur par {@link DTriggerReceiver#onTriggerMessage(DTrigger,String,Object...)} de ce listener doit être forcé sur le thread principal de l'application Android. */
		public boolean uiThread = false;
		public DTriggerOuterObserver(DTriggerReceiver a_receiver, List<String> filter, boolean a_uiThread) {
			receiver = a_receiver;
			messageFilter = filter;
			uiThread = a_uiThread;
		}
		@Override
		public void update(Observable o, Object arg) {
			// Only DTriggerMessage instances are dispatched; notifyObservers passes the message
			// built by trigger, so other arguments are ignored.
			if (arg != null && arg instanceof DTriggerMessage ) {
				final DTriggerMessage dtm = ((DTriggerMessage) arg);
				// A null filter accepts every message; a non-null filter, even an empty one,
				// accepts only the listed names.
				if (messageFilter != null && ! messageFilter.contains(dtm.name)) return;
				
				// Traitement sur le thread UI si souhaité
				// notes : doit se déclencher sur le thread UI si le callback en a besoin ou si le message a besoin d'être déclenché sur le thread UI.
				boolean del_thread_UI = dtm.uiThread || this.uiThread;
				// Compares threads rather than loopers, so code already on the UI thread runs the
				// callback inline instead of posting to itself.
				boolean current_thread_UI = Looper.getMainLooper().getThread() == Thread.currentThread();
				// Running inline here matters for synchronous messages: posting and then waiting
				// on the UI thread would block it forever.
				if (del_thread_UI && current_thread_UI) {
					Log.d("DTrigger", "Triggering \"" + dtm.name + "\" with " + Arrays.deepToString(dtm.args) + " to " + receiver + " on UI thread (immediately)");
					this.trigger_current(dtm);
				}
				else if (del_thread_UI) {
					if (uiThreadHandler == null) {
						// Raised on the triggering thread, so the trigger call fails and the
						// remaining observers of this notification are not reached.
						throw new DTriggerUIThreadHandlerNotSetException();
					}
					if (! dtm.uiThreadSynchronous) {
						Log.d("DTrigger", "Triggering \"" + dtm.name + "\" with " + Arrays.deepToString(dtm.args) + " to " + receiver + " on UI thread (delayed, asynchronous)");
						// Asynchronous case: trigger returns before the callback runs, and dtm is
						// shared with the posted Runnable, so its fields must not change
						// afterwards.
						uiThreadHandler.post(new Runnable() {
							@Override public void run() {
								DTriggerOuterObserver.this.trigger_current(dtm);
							}
						});
					}
					else {
						Log.d("DTrigger", "Triggering \"" + dtm.name + "\" with " + Arrays.deepToString(dtm.args) + " to " + receiver + " on UI thread (delayed, synchronous)");
						// The list serves as a completion flag written under the lock, which lets
						// the waiting loop tell a real completion from a spurious wakeup.
						final List<Boolean> done = new ArrayList<Boolean>();
						// A new Byte object is allocated on each call so that every synchronous
						// dispatch locks on its own monitor.
						final Byte synchronizer = new Byte((byte) 1);
						uiThreadHandler.post( new Runnable() {
							@Override public void run() {
								// The flag is set once the callback returns or throws, so the
								// waiting thread always goes on.
								try {
									DTriggerOuterObserver.this.trigger_current(dtm);
								} finally {
									synchronized(synchronizer) {
										done.add(true);
										synchronizer.notify();
									}
								}
							}
						});
						// The lock is taken after posting, but notify cannot be lost because the
						// waiter checks the flag before waiting.
						synchronized(synchronizer) {
							try {
								// Attente de la fin de l'exécution sur le thread UI
								while (done.size() < 1) synchronizer.wait();
							} catch(Exception e) {
								// An interruption stops the wait early, so the trigger call may
								// return before the callback has finished; the thread stays
								// interrupted.
								Thread.currentThread().interrupt();
								e.printStackTrace();
							}
						}
					}
				}
				// Sinon exécution sur le thread "de courant", i.e. sur celui sur lequel est déclenché le trigger, directe.
				else {
					// Neither the message nor the listener asks for the UI thread, so the callback
					// runs on the calling thread, inside trigger.
					Log.d("DTrigger", "Triggering \"" + dtm.name + "\" with " + Arrays.deepToString(dtm.args) + " to " + receiver + " on current thread (immediately)");
					this.trigger_current(dtm);
				}
			}
		}
		
		/** Exécution directe. */
		protected void trigger_current(DTriggerMessage dtm) {
			receiver.onTriggerMessage(DTrigger.this, dtm.name, dtm.args);
		}
	}
	
	/** Message "brut" échangé à travers l'instance. */
	private class DTriggerMessage {
		public String name = null;
		public Object[] args = null;
		
		/** Indique que le traitement des callbacks doivent être forcément déclenchés sur le thread UI. */
		public boolean uiThread = false;
		
		/** Indique, si uiThread == true, que le déclenchement doit attendre la fin de l'exécution du callback sur le thread UI. */
		public boolean uiThreadSynchronous = false;
	}

	/** Objet associé à l'instance, par empaquetage via le patron multiton. */
	protected Object associatedObject = null;
	
	/** "Sortie" du trigger intervenant entre l'interface et les listeners. */
	protected DTriggerOuterObservable outerObservable = new DTriggerOuterObservable();
	
	/** Map associant les callbacks de réception de chaque listener aux observers le représentant. Sert à identifier les observers à détacher dans deleteListener(). */
	protected HashMap<DTriggerReceiver,List<DTriggerOuterObserver>> observersPerReceivers = new HashMap<DTriggerReceiver,List<DTriggerOuterObserver>>();

	public DTrigger() { }
	public DTrigger(Object object) {
		this();
		associatedObject = object;
	}
	
	// -- patron multiton ----------------------------------------

	public static DTrigger with(Object object) {
		if (associatedInstance == null) {
			associatedInstance = new HashMap<Object, DTrigger>();
		}
		DTrigger dt = associatedInstance.get(object);
		if (dt == null) {
			dt = new DTrigger();
			dt.associatedObject = object;
			// The map holds the object strongly until destroy is called, which keeps it reachable.
			associatedInstance.put(object, dt);
		}
		return dt;
	}
	public static DTrigger main() {
		if (mainInstance == null) mainInstance = new DTrigger();
		return mainInstance;
	}
	
	public static DTrigger other() {
		if (otherInstance == null) otherInstance = new DTrigger();
		return otherInstance;
	}

	/**
	 * Destruction de l'instance de Trigger.
	 */
	public void destroy() {
		this.outerObservable.destroy();
		this.observersPerReceivers.clear();
		if (associatedInstance != null) associatedInstance.remove(this.associatedObject);
		this.associatedObject = null;
		if (mainInstance == this) mainInstance = null;
		else if (otherInstance == this) otherInstance = null;
		// Drops the multiton map once its last entry is gone.
		if (associatedInstance != null && associatedInstance.isEmpty()) {
			associatedInstance = null;
		}
	}

	/**
	 * Keys are copied first because with() and destroy() work on the map during the loop.
	 */
	public static void destroyAll() {
		if (mainInstance != null) main().destroy();
		if (otherInstance != null) other().destroy();
		if (associatedInstance != null) {
			ArrayList<Object> objects = new ArrayList<Object>();
			for (Object obj : associatedInstance.keySet()) objects.add(obj);
			for (Object obj : objects) {
				// with() returns the existing entry, so this destroys registered instances and
				// does not create new ones.
				with(obj).destroy();
			}
		}
	}

	// --------------------------------------------------------------

	/**
	 * Renvoie la transmission correspondant à un message et à une classe.
	 * 
	 * @param m
	 *            Message associé à la transmission.
	 * @param c
	 *            Classe Java associé à la transmission.
	 */
	public static String MSG(Class<?> c, String m) {
		return c.getName() + ":" + m;
	}

	/**
	 * Renvoie la transmission correspondant à un message, une classe et un objet.
	 * 
	 * @param m
	 *            Message associé à la transmission.
	 * @param c
	 *            Classe Java associé à la transmission.
	 * @param o
	 *            Objet associé à la transmission.
	 */
	public static String MSG(Class<?> c, Object o, String m) {
		// Tags the message with the object's identity, e.g. "a.B[1f2c3d]:ready", so listeners can
		// tell instances of one class apart. Two objects with the same hashCode give the same
		// name.
		return c.getName() + "[" + Integer.toHexString(o.hashCode()) + "]:" + m;
	}

	/**
	 * Sets handler du UI thread de l'application Android. Doit être appelé si des triggers doivent être déclenchés sur le UI thread à partir d'un autre thread. 
	 * @param handler Handler du UI thread.
	 */
	public static void setUIThreadHandler(Handler handler) {
		// Static: one handler is shared by every DTrigger. Null disables cross-thread UI dispatch.
		uiThreadHandler = handler;
	}
	
	/** Unsets handler du UI thread. */
	public static void unsetUIThreadHandler() {
		setUIThreadHandler(null);
	}
	
	// -------------------------------------------------------------
	
	/**
	 * Ajoute un listener sans filtre.
	 * @param receiver Listener.
	 */
	public void addListener(DTriggerReceiver receiver) {
		this.addListener(receiver, (String[]) null);
	}
	
	/**
	 * Ajoute un listener avec un filtre constitué de messages voulu par le listener.
	 * 
	 * @param receiver Le callback et l'objet qui veulent intercepter un message.
	 * @param messageFilter 
	 *            Filtre de messages voulus par le listener, ou <code>null</code>.
	 */
	public void addListener(DTriggerReceiver receiver, String... messageFilter) {
		List<String> messageFilterList = null;
		if (messageFilter != null) {
			messageFilterList = new ArrayList<String>();
			// The varargs array is copied, so later changes to the caller's array do not affect
			// the filter.
			for (String filter : Arrays.asList(messageFilter)) {
				messageFilterList.add(filter);
			}
		}
		DTriggerOuterObserver observer = new DTriggerOuterObserver(receiver, messageFilterList, false);
		this.outerObservable.addObserver(observer);
		
		List<DTriggerOuterObserver> obList = this.observersPerReceivers.get(receiver);
		if (obList == null) obList = new ArrayList<DTriggerOuterObserver>();
		obList.add(observer);
		// The put is needed because a newly created list is not yet in the map.
		this.observersPerReceivers.put(receiver, obList);
	}
	
	/**
	 * Ajoute un listener, dont le déclenchement est forcément sur le thread principal de l'application Android, sans filtre.
	 * @param receiver Listener.
	 */
	public void addListenerOnUIThread(DTriggerReceiver receiver) {
		this.addListenerOnUIThread(receiver, (String[]) null);
	}
	
	/**
	 * Ajoute un listener, dont le déclenchement est forcément sur le thread principal de l'application Android, avec un filtre constitué de messages voulu par le listener.
	 * 
	 * @param receiver Le callback et l'objet qui veulent intercepter un message.
	 * @param messageFilter 
	 *            Filtre de messages voulus par le listener, ou <code>null</code>.
	 */
	public void addListenerOnUIThread(DTriggerReceiver receiver, String... messageFilter) {
		List<String> messageFilterList = null;
		if (messageFilter != null) {
			messageFilterList = new ArrayList<String>();
			for (String filter : Arrays.asList(messageFilter)) {
				messageFilterList.add(filter);
			}
		}
		DTriggerOuterObserver observer = new DTriggerOuterObserver(receiver, messageFilterList, true);
		this.outerObservable.addObserver(observer);
		
		List<DTriggerOuterObserver> obList = this.observersPerReceivers.get(receiver);
		if (obList == null) obList = new ArrayList<DTriggerOuterObserver>();
		obList.add(observer);
		this.observersPerReceivers.put(receiver, obList);
	}

	/**
	 * Détache le listener. Annule tout aspect des callbacks du DTrigger de ce listener.
	 * @param receiver Listener à détacher.
	 */
	public void deleteListener(DTriggerReceiver receiver) {
		List<DTriggerOuterObserver> observers = this.observersPerReceivers.remove(receiver);
		if (observers != null) {
			for (DTriggerOuterObserver ob : observers) {
				this.outerObservable.deleteObserver(ob);
			}
		}
	}

	/**
	 * Supprime tous les listeners du DTrigger à cet instant <code>t</code>.
	 */
	public void deleteListeners() {
		// Receivers are copied to an array because deleteListener removes entries from the map
		// being iterated.
		DTriggerReceiver[] receivers = this.observersPerReceivers.keySet().toArray(
			new DTriggerReceiver[this.observersPerReceivers.keySet().size()]);
		for ( DTriggerReceiver receiver : receivers ) {
			this.deleteListener(receiver);
		}
	}

	/**
	 * Appel à un trigger par un module. Appel les listeners dont les messages sont intéressés.
	 * 
	 * @param message
	 *            Message à déclencher.
	 */
	public void trigger(String message) {
		this.trigger(message, (Object[]) null);
	}

	/**
	 * Appel à un trigger par un module avec données associées. Appel les listeners dont les messages sont
	 * intéressés.
	 * 
	 * @param message
	 *            Message à déclencher.
	 * @param data_pool
	 *            Données... associées au message et diffusées. Un message peut concerner n'importe quel type d'objet arbitraire.
	 */
	public void trigger(String message, Object... data_pool) {
		Log.d("DTrigger", "Gonna trigger \"" + message + "\" with " + Arrays.deepToString(data_pool));
		DTriggerMessage dtm = new DTriggerMessage();
		dtm.args = data_pool;
		dtm.name = message;
		// Delivery is synchronous here; Observable notifies observers in reverse order of
		// registration.
		this.outerObservable.triggerOutside(dtm);
	}
	
	/**
	 * Appel à un trigger par un module. Appel les listeners dont les messages sont
	 * intéressés, sur le thread UI.
	 * 
	 * @param message
	 *            Message à déclencher.
	 */
	public void triggerOnUIThread(String message) {
		this.triggerOnUIThread(message, (Object[]) null);
	}
	
	/**
	 * Appel à un trigger par un module avec données associées. Appel les listeners dont les messages sont
	 * intéressés, sur le thread UI.
	 * 
	 * @param message
	 *            Message à déclencher.
	 * @param data_pool
	 *            Données... associées au message et diffusées. Un message peut concerner n'importe quel type d'objet arbitraire.
	 */
	public void triggerOnUIThread(String message, Object... data_pool) {
		Log.d("DTrigger", "Gonna trigger \"" + message + "\" on UI thread with " + Arrays.deepToString(data_pool));
		DTriggerMessage dtm = new DTriggerMessage();
		dtm.args = data_pool;
		dtm.name = message;
		// Only the uiThread flag is set, so dispatch from another thread posts the callback and
		// returns without waiting.
		dtm.uiThread = true;
		this.outerObservable.triggerOutside(dtm);
	}
	
	/**
	 * Appel à un trigger par un module. Appel les listeners dont les messages sont
	 * intéressés, de manière synchrone, sur le thread UI.
	 * 
	 * @param message
	 *            Message à déclencher.
	 */
	public void triggerOnUIThreadSynchronously(String message) {
		this.triggerOnUIThreadSynchronously(message, (Object[]) null);
	}
	
	/**
	 * Appel à un trigger par un module avec données associées. Appel les listeners dont les messages sont
	 * intéressés, de manière synchrone, sur le thread UI.
	 * 
	 * @param message
	 *            Message à déclencher.
	 * @param data_pool
	 *            Données... associées au message et diffusées. Un message peut concerner n'importe quel type d'objet arbitraire.
	 */
	public void triggerOnUIThreadSynchronously(String message, Object... data_pool) {
		Log.d("DTrigger", "Gonna trigger \"" + message + "\" on UI thread synchronously with " + Arrays.deepToString(data_pool));
		DTriggerMessage dtm = new DTriggerMessage();
		dtm.args = data_pool;
		dtm.name = message;
		dtm.uiThread = true;
		dtm.uiThreadSynchronous = true;
		this.outerObservable.triggerOutside(dtm);
	}
	
	// -------------------------------

	public Object getAssociatedObject() {
		return associatedObject;
	}
	
	// -------------------------------

	/**
	 * Indique qu'une classe est "DTriggerClassCompliant", c'est-à-dire que son utilisation de DTrigger respecte l'usage d'un classique singleton.
	 * @see DTrigger.DTriggerInstanceCompliant
	 *
	 */
	public @interface DTriggerClassCompliant {
		
	}
	
	/**
	 * Indique qu'une classe est "DTriggerInstanceCompliant", c'est-à-dire que plus d'un objet peuvent cohabiter avec un état du DTrigger.
	 * @see DTrigger.DTriggerClassCompliant
	 *
	 */
	public @interface DTriggerInstanceCompliant {
		
	}
	
	/**
	 * Implemented by classes that expose the DTrigger they emit messages on.
	 */
	public interface DTriggerMessageEmitter {
		public DTrigger getMessageTrigger();
	}

}
