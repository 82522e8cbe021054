/*
 * A bound Android service that exposes SIP calling, registration and audio controls through an
 * ISipService stub, and turns SIP events into app-private broadcasts. Binder methods that start
 * SIP traffic queue Runnables on one shared HandlerThread, so registration, calls, hang-ups and
 * opcode messages run in the order they were submitted. Call, registration and agent objects are
 * static and outlive a single service instance within the process. The credentials used for new
 * calls sit in instance fields set by register. The callback posts or clears a foreground
 * notification as calls connect and end.
 */
package com.prirara.zeo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.rubymax.app.dial.R;
import com.prirara.zeo.audio.config.AudioConfig;
import com.prirara.zeo.logging.Tag;
import com.prirara.zeo.logging.TagFactory;
import com.prirara.zeo.media.AudioRouter;
import com.prirara.zeo.media.BluetoothScoHelper;
import com.prirara.zeo.sip.SipAgent;
import com.prirara.zeo.sip.SipCall;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipRegistration;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.utils.SignalTypes;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.zoolu.c.e.ac;
import org.zoolu.c.e.m;
import org.zoolu.c.f.e;
import org.zoolu.c.g.f;
import org.zoolu.c.h.h;

public class SipService extends Service {

	static Tag logger = TagFactory.create(SipService.class);

	/**
	 * Created once on the executor thread by startSipAgent; supplies the provider and local
	 * address that sendOpcode uses, and stays null until that task has run.
	 */
	static SipAgent sipAgent;

	static SipRegistration registrationSession;
	/**
	 * Replaced by makeCall; binder methods check it for null because no call may have been made
	 * yet.
	 */
	static SipCall activeCall;
	/**
	 * Credentials for new calls and registrations, set by register; makeCall uses whatever they
	 * hold when its task runs.
	 */
	String authRealm;
	String sipUser;
	String sipHost;
	String phoneNumber;
	String password;
	String destination;
	String extraData;

	NotificationManager notificationManager = null;
	Notification.Builder notificationBuilder;

	@Override
	public IBinder onBind(final Intent intent) {

		return binder;
	}

	private final ISipService.SipServiceStub binder = new ISipService.SipServiceStub() {

		@Override
		public void toggleSpeaker(final boolean speaker) throws RemoteException {
			if (activeCall != null) {
				if (activeCall.session != null) {
					final AudioRouter audio = activeCall.session.audioRouter;
					// Flips the speaker state kept in audioRouter and applies it to AudioManager;
					// with no call or no session nothing changes.
					if (audio.speakerOn) {
						audio.speakerOn = false;
						audio.audioManager.setSpeakerphoneOn(false);
					} else {
						audio.speakerOn = true;
						audio.audioManager.setSpeakerphoneOn(true);
					}
				}
			}
		}

		@Override
		public void checkCallStatus() throws RemoteException {
			if (activeCall != null && activeCall.isActive()) {
				final Intent openCall = new Intent(SipService.this, CallLandingActivity.class);
				// NEW_TASK is needed to start an activity from a Service context; BROUGHT_TO_FRONT
				// reuses the call screen if it is already open.
				openCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(openCall);
			}
		}

		@Override
		public void makeCall(final String number) {
			AudioConfig.audioFlag = true;
			stopCallService();
			// The previous call's user agent is ended before a new SipCall replaces activeCall,
			// and the new call reads the credential fields as they are when the task runs, so
			// register must have been called first.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					if (activeCall != null) {
						SipCall.userAgent.terminate();
					}
					activeCall = new SipCall(sipUser, sipHost, authRealm, password, phoneNumber, callback, getApplicationContext());
					activeCall.call(number);

				}
			});
		}

		@Override
		public void hangUp() throws RemoteException {
			// Queued like makeCall, so a hang-up requested right after dialing runs after the call
			// has been set up.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					stopCallService();
					if (activeCall != null) {
						activeCall.hangUp();
					}
				}
			});

		}

		@Override
		public void startSipAgent() {
			// sipAgent is assigned later on the executor thread, so the task checks again: a second
			// call queued before the first task has run creates no second agent.
			if (sipAgent == null) {
				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						if (sipAgent == null) {
							sipAgent = new SipAgent(callback);
						}
					}
				});
			}
		}

		@Override
		public void register(final String username, final String domain, final String token, final String phone,
				final String accountPassword, final String realm, final String extradata) throws RemoteException {

			// The fields first take the previously stored account values, then are overwritten
			// with the new arguments below; token is kept only in CallSettings.
			sipUser = CallSettings.getInstance().accountUser;
			sipHost = CallSettings.getInstance().accountHost;
			phoneNumber = CallSettings.getInstance().accountPhone;
			password = CallSettings.getInstance().accountPassword;
			authRealm = CallSettings.getInstance().accountRealm;
			stopCallService();

			CallSettings result = CallSettings.getInstance();
			result.accountUser = username;
			result.accountHost = domain;
			result.token = token;
			result.accountPhone = phone;
			result.accountPassword = accountPassword;
			result.accountRealm = realm;

			sipUser = username;
			sipHost = domain;
			phoneNumber = phone;
			password = accountPassword;
			authRealm = realm;
			extraData = extradata;

			// The old session is unregistered and closed before the new one registers, so only one
			// registration stays live.
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					if (registrationSession != null) {
						registrationSession.unregister();
						registrationSession.close();

					}
					registrationSession = new SipRegistration(sipUser, sipHost, authRealm, password, phoneNumber, callback, extraData);
					registrationSession.register();
				}
			});

		}

		@Override
		public void toggleBluetooth() throws RemoteException {
			if (activeCall != null) {
				if (activeCall.session != null) {
					final AudioRouter audio = activeCall.session.audioRouter;
					try {
						// SCO is toggled only when a headset is connected and SCO is available;
						// any exception is ignored, so callers get no failure signal.
						if (BluetoothScoHelper.isHeadsetConnected() && BluetoothScoHelper.isScoAvailable()) {
							if (!audio.scoStarted) {
								audio.scoStarted = true;
								BluetoothScoHelper.setScoEnabled(true);
							} else {
								audio.scoStarted = false;
								BluetoothScoHelper.setScoEnabled(false);
							}
						}
					} catch (final Exception e) {
					}
				}
			}

		}

		@Override
		public void sendOpcode(final String host, final String opcode) throws RemoteException {
			// The opcode also becomes the stored phone number, so a later makeCall uses it as
			// phoneNumber.
			CallSettings.getInstance().accountPhone = opcode;
			phoneNumber = opcode;
			destination = host;
			getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// destination and phoneNumber are read when the task runs, so two opcodes
					// queued back to back both use the latest values; if sipAgent is still null
					// this throws, and the executor catches and logs it.
					final SipAgent agent = sipAgent;
					final String target = destination;
					final String number = phoneNumber;
					final org.zoolu.c.a.a toAddress = new org.zoolu.c.a.a(
							new org.zoolu.c.a.b(number.trim(), target.trim().replace(" ", "")));
					final f provider = agent.sipProvider;
					final org.zoolu.c.a.a fromAddress = agent.localAddress;
					final org.zoolu.c.a.b requestUri = toAddress.b;
					final String providerAddress = provider.f();
					f.g();
					final e message = org.zoolu.c.f.f.a(provider, "MESSAGE", requestUri, toAddress, fromAddress, null,
							providerAddress, f.e(), null);
					message.a(new ac("OPCODE"));
					message.a("text/plain", "opcode");
					message.a(new m("obver", "out0"), false);
					new h(agent.sipProvider, message, agent).a();
				}
			});

		}

		@Override
		public boolean isCallActive() throws RemoteException {
			if (activeCall != null) {
				return activeCall.isActive();
			} else {
				return false;
			}
		}

		@Override
		public int getCallStatus() throws RemoteException {
			return 0;
		}

		@Override
		public void shutdown() throws RemoteException {

			// Ends the call, then the registration, then the agent's provider before dropping the
			// agent; registrationSession keeps its reference here, unlike in unregister.
			if (activeCall != null) {
				SipCall.userAgent.terminate();
			}
			if (registrationSession != null) {
				registrationSession.unregister();
				registrationSession.close();
			}
			if (sipAgent != null) {
				sipAgent.sipProvider.a();
				sipAgent = null;
				stopSelf();
			}

			stopSelf();
		}

		@Override
		public void unregister() throws RemoteException {
			// Clearing the field means a later register or shutdown will not unregister this
			// session again.
			if (registrationSession != null) {
				registrationSession.unregister();
				registrationSession.close();
				registrationSession = null;
			}
		}

		@Override
		@SuppressWarnings("hiding")
		public void saveSettings(final String callIdPrefix, final String ptimeUdp, final int ptimeTcp, final int omsTcpSockInc,
				final int omsTcpNewPortCount, final boolean splitAudio, final boolean isStun, final boolean vadEnabled,
				final int omsUdpSockInc, final int omsUdpSpCount) {

			// Overwrites the ten call-tuning fields of the shared CallSettings; values are stored
			// exactly as given, with no range checks.
			CallSettings config = CallSettings.getInstance();
			config.callIdPrefix = callIdPrefix;
			config.ptimeUdp = ptimeUdp;
			config.ptimeTcp = ptimeTcp;
			config.omsTcpNewPortCount = omsTcpNewPortCount;
			config.omsTcpSockInc = omsTcpSockInc;
			config.splitAudio = splitAudio;
			config.isStun = isStun;
			config.vadEnabled = vadEnabled;
			config.omsUdpSockInc = omsUdpSockInc;
			config.omsUdpSpCount = omsUdpSpCount;
		}

		@Override
		public void setAudioFlag(final boolean flag) throws RemoteException {
			// The stored flag is the inverse of the argument: setAudioFlag(true) leaves audioFlag
			// false.
			if (flag) {
				AudioConfig.audioFlag = false;
			} else {
				AudioConfig.audioFlag = true;
			}
		}

		@Override
		public void stopService() throws RemoteException {
			stopCallService();
		}
	};

	/**
	 * Single dispatch thread shared by the service, so that all actions run in
	 * order.
	 */
	private static HandlerThread executorThread;

	/**
	 * Starts the one static HandlerThread on first use; getLooper waits until the thread has
	 * prepared its looper.
	 */
	private static Looper getExecutorLooper() {
		if (executorThread == null) {
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

	/** Receives the SIP events and rebroadcasts them to the ui. */
	SipCallBack callback = new SipCallBack() {

		@Override
		public void callStatusCallback(final int callStatus, final int sigstatus, final String reason) {

			// reason must be non-null because equals is called on it. A connected call (reason
			// Connected or status 3015) moves the service to the foreground with an ongoing
			// notification, whose chronometer is shown on API 16 and above.
			if (reason.equals("Connected") || callStatus == 3015) {
				final Intent startActivityIntent = new Intent(getApplicationContext(), CallLandingActivity.class);

				final PendingIntent contentIntent = PendingIntent.getActivity(SipService.this, 0, startActivityIntent, 0);

				notificationBuilder = new Notification.Builder(SipService.this);
				notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
				notificationBuilder.setOngoing(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					notificationBuilder.setUsesChronometer(true);
				}
				notificationBuilder.setContentIntent(contentIntent);
				notificationBuilder.setTicker(getResources().getText(R.string.app_name));
				notificationBuilder.setContentText("call connected");
				notificationBuilder.setContentTitle(getResources().getText(R.string.app_name));
				startForeground(CALL_NOTIFICATION_ID, notificationBuilder.getNotification());
				// Posted under the same ID as startForeground so stopCallService can cancel it;
				// relies on notificationManager set in onCreate.
				notificationManager.notify(CALL_NOTIFICATION_ID, notificationBuilder.getNotification());

			}

			// Status 3026 or any of these three reasons counts as the end of a call and drops the
			// notification.
			if (callStatus == 3026 || reason.equals("bye") || reason.equals("Request Terminated")
					|| reason.equals("Call Closed")) {

				stopCallService();

			}

			// Every status, including connect and end, is then broadcast, limited to this package
			// and to receivers holding SIGNAL_PERMISSION.
			final Intent statusIntent = new Intent();
			statusIntent.setAction("com.Oasiscalz.ua.incallreceiver");
			statusIntent.setPackage(getPackageName());
			statusIntent.putExtra("SIG_CALL_STATUS", callStatus);
			statusIntent.putExtra("sig_status", sigstatus);
			statusIntent.putExtra("Signal_type", SignalTypes.SES_SIGNALTYPE);
			statusIntent.putExtra("sig_reason", reason);
			sendBroadcast(statusIntent, SignalTypes.SIGNAL_PERMISSION);

		}

		@Override
		public void registrationCallback(final int signalType, final String reason) {
			// Registration results go to a separate action from call statuses, with the same
			// package and permission limits.
			final Intent mainIntent = new Intent();
			mainIntent.setAction("com.Oasiscalz.ua.homereceiver");
			mainIntent.setPackage(getPackageName());
			mainIntent.putExtra("sig_status", signalType);
			mainIntent.putExtra("Signal_type", SignalTypes.USERINFO_SIGNALTYPE);
			mainIntent.putExtra("sig_reason", reason);
			sendBroadcast(mainIntent, SignalTypes.SIGNAL_PERMISSION);

		}

		@SuppressWarnings("null")
		@Override
		public void udpFetchCallback(final int signalType, final String outBound, final String balance, final String sip,
				final String header, final String footer, final String dp, final String omsSettings, final String outdu) {

			JSONObject json = null;
			String udpresponse = "emptyRes";
			// Only status 3000 builds a JSON payload, and then every string argument must be
			// non-null because each is trimmed; any other status sends "emptyRes".
			if (signalType == 3000) {
				json = new JSONObject();
				try {
					json.put("status", signalType);
					json.put("sip", sip.trim());
					json.put("outBound", outBound.trim());
					json.put("balance", balance.trim());
					json.put("footer", footer.trim());
					json.put("header", header.trim());
					json.put("dp", dp.trim());
					json.put("outdu", outdu.trim());
					json.put("omsSettings", omsSettings.trim());
				} catch (final JSONException e) {
					e.printStackTrace();
				}
				udpresponse = json.toString();
			}

			// The same payload goes to both the start and in-call receivers, so either screen gets
			// it.
			final Intent startIntent = new Intent();
			startIntent.setAction("com.Oasiscalz.ua.startreceiver");
			startIntent.setPackage(getPackageName());
			startIntent.putExtra("sig_status", signalType);
			startIntent.putExtra("Signal_type", SignalTypes.UDP_SIGNALTYPE);
			startIntent.putExtra("udpresponse", udpresponse);
			startIntent.putExtra("sig_reason", "");
			sendBroadcast(startIntent, SignalTypes.SIGNAL_PERMISSION);

			final Intent incallIntent = new Intent();
			incallIntent.setAction("com.Oasiscalz.ua.incallreceiver");
			incallIntent.setPackage(getPackageName());
			incallIntent.putExtra("sig_status", signalType);
			incallIntent.putExtra("Signal_type", SignalTypes.UDP_SIGNALTYPE);
			incallIntent.putExtra("udpresponse", udpresponse);
			incallIntent.putExtra("sig_reason", "");
			sendBroadcast(incallIntent, SignalTypes.SIGNAL_PERMISSION);
		}
	};

	/**
	 * Shared by startForeground, notify and cancel so the single call notification can be replaced
	 * and removed.
	 */
	private static final int CALL_NOTIFICATION_ID = 12345;

	/**
	 * Removes foreground state and cancels the copy posted through notify; exceptions are
	 * swallowed so binder, executor and lifecycle callers do not see them.
	 */
	public final void stopCallService() {
		try {
			stopForeground(true);
			stopForeground(false);
			stopSelf(CALL_NOTIFICATION_ID);
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(CALL_NOTIFICATION_ID);
		} catch (final Exception e) {
		}

	}

	/**
	 * Handler bound to the shared executor looper; every service instance's executor posts to the
	 * same thread, so tasks run one at a time in posting order.
	 */
	public static final class ServiceExecutor extends Handler {

		WeakReference<SipService> serviceRef;

		ServiceExecutor(final SipService service) {
			super(getExecutorLooper());
			serviceRef = new WeakReference<SipService>(service);
		}

		public final void execute(final Runnable dispatchTask) {
			Message.obtain(this, 0, dispatchTask).sendToTarget();
		}

		@Override
		public final void handleMessage(final Message msg) {
			if (msg.obj instanceof Runnable) {
				final Runnable dispatchTask = (Runnable) msg.obj;
				// Catching Throwable keeps one failing task from stopping the looper, so later
				// queued tasks still run.
				try {
					dispatchTask.run();
				} catch (final Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	private ServiceExecutor executor;

	public final ServiceExecutor getExecutor() {
		if (executor == null) {
			executor = new ServiceExecutor(this);
		}
		return executor;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// START_STICKY asks the system to recreate the service after it is killed, which re-runs
		// onCreate and so startSipAgent.
		return START_STICKY;
	}

	@Override
	public void onCreate() {

		// Must be set before any connected-call callback arrives, since callStatusCallback uses
		// it.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// Queues SIP agent creation as soon as the service exists, so clients need not call
			// startSipAgent themselves.
			binder.startSipAgent();
		} catch (final RemoteException e) {
		}

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Tears down in the same order as shutdown: call, registration, then the agent's provider.
		if (activeCall != null) {
			SipCall.userAgent.terminate();
		}
		if (registrationSession != null) {
			registrationSession.unregister();
			registrationSession.close();

		}
		if (sipAgent != null) {
			sipAgent.sipProvider.a();
			stopSelf();
		}

		stopCallService();
		stopSelf();
		// killProcess ends this app process, taking the static call, registration and agent state
		// with it.
		android.os.Process.killProcess(android.os.Process.myPid());
		stopForeground(false);

		super.onDestroy();
	}

	@Override
	public void onStart(final Intent intent, final int startId) {

		super.onStart(intent, startId);
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		try {
			// When the user removes the app's task, the call notification is cleared; failures are
			// ignored.
			stopCallService();
		} catch (final Exception e) {
		}
		super.onTaskRemoved(rootIntent);

	}

}
