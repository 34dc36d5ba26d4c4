/*
 * Delivers Events to a remote telemetry service over a bound interface. sendEvent checks the bind
 * state under a shared lock and, if needed, starts the service and binds on a separate thread. It
 * then queues a task on a small executor; the task waits on a condition until serviceConnection
 * reports the binder, then sends the event as a Bundle. init must run first to read the consent
 * setting and register receivers that flip the consent and profile flags. unbind drains the
 * executor, releases the binding and unregisters those receivers, and after that the agent can't
 * queue events.
 */
package com.garrobex.ddt.uapi;

import static com.garrobex.ddt.uapi.Logger.LOG_TAG;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.util.FIFOConcurrentLinkedQueue;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The TelemetryAgent class is responsible for all interaction with the TelemetryService.
 */

public class TelemetryAgent extends ContextWrapper
{
	/**
	 * Guards bindState and service. Every state change made by the connection callbacks and
	 * BindRunnable happens while holding it, and queued send tasks await stateChanged under it
	 * until the state becomes BOUND.
	 */
	final Lock lock = new ReentrantLock();
	final Condition stateChanged = lock.newCondition();
	/**
	 * Runs one core thread and at most two. Once unbind shuts it down it rejects new tasks, which
	 * sendEvent turns into BIND_TO_SERVICE_ERROR.
	 */
	private final ThreadPoolExecutor executor;
	private Context context;

	private boolean managed;

	/**
	 * These flags are written by receivers on the main thread and by send tasks on executor
	 * threads, and are read only through the package-level getters; sendEvent does not consult
	 * them.
	 */
	private boolean eventsEnabled = true;
	private boolean quotaExceeded = false;
	private boolean consentGranted = false;
	private boolean managedProfileAllowed = true;
	private BroadcastReceiver consentReceiver;
	private BroadcastReceiver restrictionsReceiver;
	private FIFOConcurrentLinkedQueue<Runnable> queue;

	private ITelemetryService service = null;

	/**
	 * Volatile because setBinding reads and writes it without the lock. The state moves from
	 * UNBOUND to BINDING in BindRunnable or setBinding, and to BOUND in onServiceConnected. It
	 * returns to UNBOUND on disconnect, on a null binder or in unbind.
	 */
	private volatile BindState bindState = BindState.UNBOUND;

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		/**
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			try {
				lock.lock();
				// The service is now connected - take the service instance
				service = ITelemetryService.Stub.asInterface(binder);
				// asInterface yields null for a null binder. In that case the state is reset to
				// UNBOUND and waiters are still signalled, so queued send tasks wake, see the
				// agent isn't BOUND and drop their events instead of waiting forever.
				if (service != null) {
					Logger.i(LOG_TAG, "onServiceConnected: " + stateTransition(BindState.BOUND) + " " + service);
					bindState = BindState.BOUND;
					stateChanged.signalAll();
				} else {
					Logger.e(LOG_TAG, "onServiceConnected: Service is null! This should never happen!");
					bindState = BindState.UNBOUND;
					stateChanged.signalAll();
				}
			} finally {
				lock.unlock();
			}
		}

		/**
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			try {
			    lock.lock();
				Logger.i(LOG_TAG, "onServiceDisconnected: " + stateTransition(BindState.UNBOUND));
				bindState = BindState.UNBOUND;
			} finally {
				lock.unlock();
			}
		}
	};

	/**
	 * Create and initialize a TelemetryAgent associated with the context
	 * 
	 * @param context The context to use
	 * @param managed Whether the agent is managed. If this is true the managed features of the agent like
	 *                automatic service binding/unbinding, persistent receivers, etc are used.
	 */
	public TelemetryAgent(final Context context, boolean managed)
	{
		super(context);
		this.context = context;
		this.managed = managed;
		this.queue = new FIFOConcurrentLinkedQueue<>(100);
        // Tasks wait in the FIFOConcurrentLinkedQueue created with 100 before any second thread
        // starts, because ThreadPoolExecutor adds threads beyond the core only when the queue
        // refuses a task.
        this.executor = new ThreadPoolExecutor(1, 2, 1, TimeUnit.SECONDS, queue);
	}

	public TelemetryAgent(final Context context)
	{
	    this(context, true);
    }

	/**
	 * Initializes this TelemetryAgent
	 */
	public void init()
	{

		/* Consent is assumed unless the setting denies it on a BlackBerry-branded device. */
		int consentValue = Settings.Secure.getInt(context.getContentResolver(), "bbry_telemetry_consent", 0);
		// getInt returns the default 0 when the setting is absent. Consent is therefore denied
		// only when the setting is unset or non-positive and Build.BRAND matches the string
		// checked; on any other brand consent is granted whatever the setting says.
		if ((consentValue <= 0) && "blackberry".equals(Build.BRAND)) {
			consentGranted = false;
		} else {
			consentGranted = true;
		}

		consentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{

				// A later acceptance broadcast can turn consent back on after a send task cleared
				// it because of a -2 result.
				switch (intent.getAction()) {
				case "com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE":
					consentGranted = true;
					break;
				case "com.garrobex.ddt.intent.TELEMETRY_DECLINED":
					consentGranted = false;
					break;
				}

				Logger.i(LOG_TAG,"Telemetry consent has been changed.  Consent granted: " + consentGranted);
			}

		};

		this.restrictionsReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Logger.d(LOG_TAG, "The app restrictions have been changed");

				switch (intent.getAction()) {
				case "com.garrobex.ddt.intent.TELEMETRY_RESTRICTION_ALLOW":
					managedProfileAllowed = true;
					break;
				case "com.garrobex.ddt.intent.TELEMETRY_RESTRICTION_DENY":
					managedProfileAllowed = false;
					break;
				}

				Logger.i(LOG_TAG,"The app restrictions have been changed.  Allow Managed Profile Events: " + managedProfileAllowed);
			}
		};

		// Register for telemetry consent changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE");
		filter.addAction("com.garrobex.ddt.intent.TELEMETRY_DECLINED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		// Passing the permission string means only broadcasters holding that permission can
		// deliver these intents. The null scheduler makes onReceive run on the main thread.
		context.registerReceiver(consentReceiver, filter, "com.garrobex.ddt.permission.SET_TELEMETRY_CONSENT", null);

		// Register for telemetry restriction changes.
		filter = new IntentFilter();
		filter.addAction("com.garrobex.ddt.intent.TELEMETRY_RESTRICTION_ALLOW");
		filter.addAction("com.garrobex.ddt.intent.TELEMETRY_RESTRICTION_DENY");

		context.registerReceiver(restrictionsReceiver, filter, "com.garrobex.ddt.permission.SET_TELEMETRY_CONSENT", null);

	}

	/** Get the ServiceConnection */
	public ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

	public boolean isManaged(){
	    return managed;
    }

	private String stateTransition(BindState newState)
	{
		// Produces text such as "Unbound->Bound" from BindState.toString. It reads the current
		// bindState, so it must be called before the assignment it describes.
		return bindState + "->" + newState;
	}

	/**
	 * @return Intent that can be used to start the telemetry service
	 */
	public static Intent getTelemetryServiceIntent()
	{
	    Intent intent = new Intent();
	    // The explicit component names the service's package and class directly; the same intent
	    // is used for both starting and binding.
	    intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.ddt.telemetry.service.TelemetryService"));
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		return intent;
	}

	/**
     * If not managed, call this method to manually move the agent from the unbound to binding
     * state.
     * @return true if the state was changed, false if the agent was not unbound
     */
    public boolean setBinding(){
	    // Only the recorded state changes here: no bindService is called and no lock is taken. The
	    // agent reaches BOUND only when serviceConnection's onServiceConnected runs, and until
	    // then sendEvent queues tasks that wait for that callback.
	    if(managed){
            throw new IllegalStateException("Managed agents cannot set binding");
		}

        if (bindState != BindState.UNBOUND) {
            // This agent is already bound or being bound.
			Logger.i(LOG_TAG, "setBinding, attempting to bind when not unbound");
            return false;
        }
        Logger.d(LOG_TAG, "setBinding: " + stateTransition(BindState.BINDING));
        bindState = BindState.BINDING;
        return true;
    }

	/**
	 * Calls either startService or startForegroundService on the TelemetryService depending on
	 * the SDK Version.
	 * @return The ComponentName of the service that was started. If this is null then the
	 *         service could not be started.
	 */
	private ComponentName startTelemetryService(Intent intent){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.i(LOG_TAG, "Start foreground service: " + intent.toString());
			return startForegroundService(intent);
		} else {
			Logger.d(LOG_TAG, "Start service: " + intent.toString());
			return startService(intent);
		}
	}

	/**
	 * Tries to establish a connection with the telemetry service
	 * @return true if the agent is trying to bind with the service,
	 *         false if the service could not be started and that binding was not attempted
     */
	@SuppressWarnings("UnusedReturnValue")
	boolean bindToService()
	{
		// Runs inside sendEvent while that method holds the lock. The BindRunnable thread started
		// below therefore blocks on the same lock until sendEvent releases it, and the state is
		// still UNBOUND when sendEvent continues.
		if(! managed){
			throw new IllegalStateException("unmanaged agents should not call bind() directly");
		}

		// Start the service explicitly before binding to it.
		Intent telemetryServiceIntent = TelemetryAgent.getTelemetryServiceIntent();

        boolean started = false;
        try {
            // A SecurityException leaves started false, so no bind is attempted and sendEvent
            // returns BIND_TO_SERVICE_ERROR.
            if (startTelemetryService(telemetryServiceIntent) != null) {
				started = true;
			} else {
				Logger.e(LOG_TAG, "Could not start telemetry service");
           	}
        }
        catch (SecurityException se){
           Logger.e(LOG_TAG,"Could not startService, com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS permission needed");
		}

        // only attempt bind if service was actually started
		if (started) {
		    if (bindState == BindState.UNBOUND) {
		        Logger.i(LOG_TAG,"TelemetryService is started, Binding to Service");
		        BindRunnable bindRunnable = new BindRunnable(telemetryServiceIntent, serviceConnection, this);
		        new Thread(bindRunnable).start();
		    } else {
		        Logger.i(LOG_TAG,"Not binding , current state is " + bindState);
		    }
		}
		// True means the service started, even when binding was skipped because the state wasn't
		// UNBOUND.
		return started;
	}

	/**
	 * Unbinds from the service.
	 */
	protected void unbind()
	{
		// Shutting down first stops new tasks from being accepted. Queued events then get up to
		// three seconds to finish, and unbinding proceeds whether or not they did.
		executor.shutdown();
		try {
			executor.awaitTermination(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Logger.i(LOG_TAG, "Interruted waiting for events to send");
		}

        try {
            lock.lock();
            Logger.i(LOG_TAG, "unbind: " + stateTransition(BindState.UNBOUND));
            // Only a BOUND agent calls unbindService. A BINDING agent keeps its state, and a later
            // onServiceConnected can still move it to BOUND.
            if (bindState == BindState.BOUND) {
                try {
                    unbindService(serviceConnection);
                } catch( RuntimeException rte){
                   // Can happen if the service was never bound or the connection was already lost.
                   Logger.i(LOG_TAG,"Could not unbind, likely already unbound");
                }
                bindState = BindState.UNBOUND;
            }else{
            	Logger.i(LOG_TAG,"Attempting to unbind while bindstate is " + bindState);
			}
        } finally {
            lock.unlock();
        }

		unregisterReceivers();
	}

	/**
	 * Helper method to return whether events may be sent.
	 * 
	 * @return true if events may be sent, false otherwise
	 */
	boolean isEventsEnabled()
	{
		return eventsEnabled;
	}

	/**
	 * Send an Event
	 * 
	 * @param event
	 *            The Event object to send
	 * @return ERR_CODE
	 */
	@SuppressWarnings("WeakerAccess")
	DDTError sendEvent(final Event event)
	{
	    try {
			lock.lock();
			// be sure that sendEvent does not get called when in the state
			// between unbinding, and new bind is set
			if (bindState == BindState.UNBOUND) {
				if(! managed){
					return DDTError.BIND_TO_SERVICE_ERROR;
				}

				if(!bindToService()){
					Logger.e(LOG_TAG, "Could not send event due to unbound service");
					return DDTError.BIND_TO_SERVICE_ERROR;
				}
			}

			if (bindState == BindState.BINDING){
				Logger.i(LOG_TAG, "Queue event, client is binding");
			}
		} finally{
			lock.unlock();
		}

		// The bundle is built on the caller's thread from a copy of the attribute map, so changes
		// made to the Event's map after this call don't reach the queued send.
		final Bundle eventBundle = buildBundle(event);

		Logger.d(LOG_TAG,
			"About to send Event with appname:" + eventBundle.getString("appname") + " appversion:" + eventBundle.getString("appversion"));

		try {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				long resp;
				try {
				    lock.lock();

					// Waits for a single signal and then checks once: a failed bind or a null
					// binder signals without reaching BOUND, and the event is dropped. await
					// releases the lock while waiting, so the connection callback can take it.
					if (bindState != BindState.BOUND){
						Logger.i(LOG_TAG, "Agent is not bound, waiting...");
						stateChanged.await();
						if (bindState != BindState.BOUND) {
							Logger.e(LOG_TAG, "Agent could not bind, event not sent");
							return;
						}
						Logger.i(LOG_TAG, "Agent is bound, executing!");
					}

					// The remote call is made while holding the lock, so sends are serialized with
					// each other and with state changes even when two executor threads run.
					resp = service.sendEvent(eventBundle);

					// -3: managed profile denied, -2: consent denied, -4: quota reached
					if (resp == -3L){
						managedProfileAllowed = false;
					} else if (resp == -2L){
						consentGranted = false;
					} else if(resp == -4L){
						quotaExceeded = true;
					}

					Logger.d(LOG_TAG, "Sent Event with appname:" + eventBundle.getString("appname") + " Result: " + resp);
				} catch (RemoteException e) {
					Logger.e(LOG_TAG,"Failed to send event with appname:" + eventBundle.getString("appname") + " Reason:" + e.getMessage());
				} catch (InterruptedException e){
					Logger.i(LOG_TAG, "Interrupted waiting to bind");
				} catch(SecurityException se){
					// Probably a permission issue - disable the agent and unbind.
					Logger.e(LOG_TAG,"Could not sendEvent, check com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS permission");
					// A permission failure clears the events flag and unbinds from within this
					// task. That shuts down the executor, so later sendEvent calls are rejected.
					eventsEnabled = false;
					unbind();
				} finally{
                    lock.unlock();
                }

			}
		});
		} catch (RejectedExecutionException ree) {
			Logger.e(LOG_TAG, "Could not send event, agent has been unbound");
			return DDTError.BIND_TO_SERVICE_ERROR;
		}
		// NO_ERROR only means the send was queued; failures after this point are logged in the
		// task and never reach the caller.
		return DDTError.NO_ERROR;
	}

	/**
	 * Builds a Bundle from the given Event.  The event data will not include reserved keys (appname & appversion).
	 * @param event The event that's about to be sent
	 * @return A Bundle representing the event minus the reserved keys
	 */
	private Bundle buildBundle(Event event)
	{
		Bundle bundle = new Bundle();

		// Both attributes must be Strings or absent, since they are cast; an absent one is stored
		// in the bundle as null.
		String appname = (String)event.getAttribute("appname");
		String appversion = (String)event.getAttribute("appversion");

		// Put the appname and appversion into the bundle itself and remove them
		// from the event data map.
		bundle.putString("appname", appname);
		bundle.putString("appversion", appversion);
		Map<String, Object> eventData = new LinkedHashMap<>();

		// Copying into a new map lets the reserved keys be removed without altering the Event's
		// own attributes.
		eventData.putAll(event.getSerializableAttrs());

		eventData.remove("appname");
		eventData.remove("appversion");

		// LinkedHashMap is Serializable, but the bundle can only be marshalled to the service if
		// every attribute value is Serializable too.
		bundle.putSerializable("event_data", (Serializable)eventData);

		return bundle;
	}

    /**
	 * Helper method to return whether consent is granted.
	 * 
	 * @return true if consent is granted, false otherwise
	 */
	boolean isConsentGranted()
	{
		return consentGranted;
	}

	/**
	 * Helper method to return whether quota is exceeded.
	 * 
	 * @return true if quota is exceeded, false otherwise
	 */
	boolean isQuotaExceeded()
	{
		return quotaExceeded;
	}

	/**
	 * Helper method to return whether managed profile is allowed.
	 * 
	 * @return true if managed profile is allowed, false otherwise
	 */
	boolean isManagedProfileAllowed()
	{
		return managedProfileAllowed;
	}

	/**
	 * Unregisters the consent and restrictions BroadcastReceivers
	 */
	void unregisterReceivers(){
		// Unmanaged agents skip this, so receivers registered by init stay registered.
		// Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
		// caught so that unbind still completes.
		if(context != null && managed) {
			try {
				context.unregisterReceiver(consentReceiver);
			} catch(IllegalArgumentException iae) {
				Logger.d(LOG_TAG, "Could not unregister a the telemetry consent receiver, likely not registered");
			}

			try {
				context.unregisterReceiver(restrictionsReceiver);
			} catch (IllegalArgumentException iae){
				Logger.d(LOG_TAG,"Could not unregister a the telemetry restrictions receiver, likely not registered");
			}
		}
	}

	private class BindRunnable implements Runnable{

		private Intent intent;
		private ServiceConnection connection;
		private TelemetryAgent agent;

		BindRunnable(Intent intent, ServiceConnection serviceConnection, TelemetryAgent parentAgent){
			this.intent = intent;
			this.connection = serviceConnection;
			this.agent = parentAgent;
		}

		@Override
		public void run() {

			Logger.d(LOG_TAG,"BindRunnable thread: " + Thread.currentThread().getId());

			try {
				lock.lock();
				// Re-checked under the lock because the state may change before this thread gets
				// it. For example, two sendEvent calls in a row both see UNBOUND and start two
				// bind threads, and the second one finds BINDING.
				if (bindState == BindState.UNBOUND) {
					Logger.i(LOG_TAG, "BindService: " + stateTransition(BindState.BINDING));
					try {
						// On failure the state stays UNBOUND and waiters are signalled so their
						// events are dropped. On success the state moves to BINDING, and BOUND
						// follows from onServiceConnected.
						if (!agent.bindService(intent, connection, Context.BIND_AUTO_CREATE )) {
							Logger.e(LOG_TAG, "Could not bind to TelemetryService");
							stateChanged.signalAll();
						} else {
							bindState = BindState.BINDING;
							Logger.i(LOG_TAG, "Successfully bound to TelemetryService");
						}
					} catch (SecurityException e) {
						Logger.e(LOG_TAG, "SecurityException binding to TelemetryService - require permission");
						stateChanged.signalAll();
					}
				} else {
					Logger.e(LOG_TAG,"Not binding, service is in " + bindState + " state");
				}
			} finally{
				lock.unlock();
			}
		}
	}

	/**
	 * State of whether the Telemetry service is currently bound.
	 *   Unbound is the state in which client service is not bound
	 *   Binding is the state in which service bind was called but
	 *   				  onServiceConnected was not called back
	 *   Bound is the state in which a service is connected.
	 *
	 */
	enum BindState {
		UNBOUND,
		BINDING,
		BOUND,
		;

		@Override
		public String toString(){
			// These labels appear in the state-transition log lines; the default branch is never
			// reached for the three constants.
			switch (this){
				case UNBOUND:
					return "Unbound";
				case BINDING:
					return "Binding";
				case BOUND:
					return "Bound";
				default:
					return "";
			}
		}
	}
}
