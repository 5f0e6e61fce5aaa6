package com.cyvonix.common.utils;

import com.cyvonix.common.data.Song;
import com.cyvonix.common.data.SongSourceModel;
import com.cyvonix.common.data.User;
import com.cyvonix.common.i18n.CommonStrings;
import com.cyvonix.common.local.AudioStore;
import com.cyvonix.common.local.SettingsStore;
import com.cyvonix.common.net.Session;
import com.cyvonix.common.player.RDIOPlayer;
import com.cyvonix.common.subscription.CarrierSubscription;

import java.util.Date;

/**
 * Monitors the player and session, notifying the user when a subscription
 * expires.
 */
public abstract class SubscriptionMonitor implements Session.SessionListener,
		RDIOPlayer.Listener
{
	/**
	 * Not assigned here.
	 */
	protected static SubscriptionMonitor instance;

	protected SubscriptionMonitor()
	{
		// Listens from construction on, so a subclass receives player and session events at once.
		RDIOPlayer.getPlayer().addListener(this);
		Session.getInstance().addListener(this);
	}

	private long getTrialEndTime()
	{
		long trialEndTime;
		User user = Session.getInstance().getCurrentUser();

		if (user == null)
		{
			Log.warning(TAG, "No user, can't check expiration");
			// 0 stands for no end date, here and in getCompEndTime.
			trialEndTime = 0;
		} else
		{
			Date trialEndDate = user.getTrialEndDate();

			if (trialEndDate == null)
			{
				trialEndTime = 0;
			} else
			{
				trialEndTime = trialEndDate.getTime();
			}
		}

		return trialEndTime;
	}

	private long getCompEndTime()
	{
		long compTimeEnd;
		User user = Session.getInstance().getCurrentUser();

		if (user == null)
		{
			Log.warning(TAG, "No user, can't check comp expiration.");
			compTimeEnd = 0;
		} else
		{
			Date compEndDate = user.getCompEndDate();

			if (compEndDate != null)
			{
				compTimeEnd = compEndDate.getTime();
			} else
			{
				compTimeEnd = 0;
				Log.info(TAG, "User has no active comp.");
			}
		}

		return compTimeEnd;
	}

	/**
	 * Check to see if we are close to the end of the trial or subscription.
	 */
	public void checkSubscriptionExpiration()
	{
		// NOTE: Not being monitored for changes is this user in this
		// object yet. Need to refactor everything to depend on a single user
		// object.
		final User user = Session.getInstance().getCurrentUser();

		if (user == null)
		{
			Log.warning(TAG, "No user, can't check expiration");
			return;
		}

		// The carrier answer may come later through the callback. The user read above is the one
		// checked then.
		if (CarrierSubscription.hasCarrierImplementation())
		{
			CarrierSubscription.Callback callback = new CarrierSubscription.Callback()
			{
				public void onSubscriptionTypeAvailable(
						boolean hasCarrierSubscription, int carrierSubscriptionType)
				{
					continueCheckSubscriptionExpiration(user, true,
							carrierSubscriptionType);
				}
			};

			CarrierSubscription.getCarrierImplementation()
					.getSubscriptionTypeWithCallback(callback);
		} else
		{
			continueCheckSubscriptionExpiration(user, false, 0);
		}
	}

	private void continueCheckSubscriptionExpiration(User user,
			boolean hasCarrierSubscription, int carrierSubscriptionType)
	{
		long trialEndTime = getTrialEndTime();
		long compTimeEnd = getCompEndTime();
		boolean isComp = false;

		// An active comp replaces the trial end date and switches the dialogs to the comp wording.
		if (compTimeEnd > 0)
		{
			trialEndTime = compTimeEnd;
			isComp = true;
		}

		int subscriptionType = user.getSubscriptionType();

		// Returns before nextCheckTime is set, so it keeps its previous value.
		if (hasCarrierSubscription
				&& carrierSubscriptionType == CarrierSubscription.CARRIER_SUBSCRIPTION_UNLIMITED)
		{
			// We've got an Unlimited subscription through the carrier!
			// We don't need to do anything else.
			return;
		}

		Log.warning(TAG, "Subscription type: " + subscriptionType
				+ ", " // int
				+ carrierSubscriptionType
				+ " -- " // int
				+ trialEndTime); // long

		final boolean canStartTrial = user.canGetMobileTrial();
		final boolean trialEndingToday = DateHelper.isToday(trialEndTime);
		final boolean trialEndingTomorrow = DateHelper
				.isTomorrow(trialEndTime);
		// seenTrialExpiredMsg is not cleared by resetSeenMessageFlags, so once the expiry dialog
		// reports shown, it is not shown again while the object lives.
		final boolean trialEnded = user.isTrialExpired() && !seenTrialExpiredMsg;
		// subscription type 1 is a web subscription, 0 is none
		final boolean webSubscriber = subscriptionType == 1;
		final boolean noSubscription = subscriptionType == 0;

		// Ordering of checks here is rather finicky - it's basically ordered
		// from most- specific to most-generic. Don't want to show a dialog too
		// soon or too late.
		if (canStartTrial)
		{
			if (!seenStartTrialMsg)
				seenStartTrialMsg = showStartTrialDialog(user
						.getStartTrialMsg());
		} else if (trialEndingToday)
		{
			if (!seenTodayMsg)
			{
				if (!isComp)
				{
					seenTodayMsg = showDialog(msgEndingToday,
							hasCarrierSubscription);
				} else
				{
					seenTodayMsg = showDialog(msgCompEndingToday,
							hasCarrierSubscription);
				}
			}
		} else if (trialEndingTomorrow)
		{
			if (!seenTomorrowMsg)
			{
				if (!isComp)
				{
					seenTomorrowMsg = showDialog(msgEndingTomorrow,
							hasCarrierSubscription);
				} else
				{
					seenTomorrowMsg = showDialog(msgCompEndingTomorrow,
							hasCarrierSubscription);
				}
			}
		} else if (trialEnded)
		{
			if (isComp)
			{
				seenTrialExpiredMsg = showDialog(msgCompEnded,
						hasCarrierSubscription);
			} else
			{
				seenTrialExpiredMsg = showDialog(user.getTrialDoneMsg(),
						hasCarrierSubscription);
			}

			if(AudioStore.getInstance().getKeys() != null)
				AudioStore.getInstance().getKeys().reset();
		} else if (webSubscriber)
		{
			if (!seenWebMsg)
				seenWebMsg = showDialog(msgWebSubscriber,
						hasCarrierSubscription);
		} else if (noSubscription)
		{
			if (!seenNoSubscriptionMsg)
			{
				seenNoSubscriptionMsg = showDialog(msgSubscriptionEnded,
						hasCarrierSubscription);
				
				if(AudioStore.getInstance().getKeys() != null)	
					AudioStore.getInstance().getKeys().reset();
			}
		}

		// get checked again tommorrow
		nextCheckTime = System.currentTimeMillis() + ONE_LONG_DAY;
	}

	/**
	 * Fires off a check to maybe tell them their account is expiring. Checks
	 * flags so users don't see the messages too many times.
	 * 
	 * Call during:
	 * - activityshow
	 * - player state changes
	 */
	public void triggerExpiryCheck()
	{
		// nextCheckTime starts at Long.MAX_VALUE, so this branch is reached only after a completed
		// check has scheduled the next one.
		if (System.currentTimeMillis() >= nextCheckTime)
		{
			resetSeenMessageFlags();

			/*
			 * We need to refresh the user info if it's been a day since the
			 * last check. We need to log into the player to make sure
			 * everything is cool. If we're already logged in and are in offline
			 * mode, we need to stop offline within the session so the current
			 * user can be anyone available, not just the one who authorized
			 * offline mode. If we're not logged in, we should just do that -
			 * go login.
			 */
			triggerLogin();
		} else
		{
			checkSubscriptionExpiration();
		}

	}

	public void triggerLogin()
	{
		Session session = Session.getInstance();

		// Already logged in but offline: leave manual offline rather than log in again.
		if (session.isLoggedIn() && session.isOffline())
		{
			session.setManualOffline(false);
		} else
		{
			// An empty stored user name means there are no credentials to log in with.
			if (!SettingsStore.getUserName().equals(""))
			{
				session.logIn(SettingsStore.getUserName(), SettingsStore
						.getPassword());
			} else
			{
				Log.error(TAG, "No username, can't log in");
			}
		}
	}

	private void resetSeenMessageFlags()
	{
		seenWebMsg = false;
		seenStartTrialMsg = false;
		seenTodayMsg = false;
		seenTomorrowMsg = false;
		seenNoSubscriptionMsg = false;
	}

	/**
	 * Shows an alert, or error - for whatever it is you call what happens when
	 * someone has to pay for something.
	 * 
	 * @param hasCarrierSubscription
	 */
	protected abstract boolean showDialog(String message,
			boolean hasCarrierSubscription);

	protected abstract boolean showStartTrialDialog(String message);

	public void onSessionConnecting()
	{
	}

	public void onSessionError(Exception e)
	{
	}

	public void onSessionReady()
	{
		// Deferred through EventQueue with a 2000 delay rather than run inside the session
		// callback.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				checkSubscriptionExpiration();
			}
		}, 2000);
	}

	public void playbackProgressChanged(int seconds, int maxSeconds,
			int percentLoaded, int readPos)
	{
	}

	public void playerIsBuffering(boolean buffering)
	{
	}

	public void playerSongChanged(Song song)
	{
	}

	public void playerSourceChanged(SongSourceModel source)
	{
	}

	public void playerStateChanged(int state)
	{
		if (state == 1)
		{
			triggerExpiryCheck();
		}
	}

	public void playerPlayingElsewhere(boolean playingElsewher)
	{
	}

	// Seen messages on this app lifecycle
	private boolean seenTrialExpiredMsg, seenWebMsg, seenStartTrialMsg,
			seenTodayMsg, seenTomorrowMsg, seenNoSubscriptionMsg;

	/**
	 * Long.MAX_VALUE means no check has been scheduled yet.
	 */
	private long nextCheckTime = Long.MAX_VALUE;

	/**
	 * 86400000 ms. The l suffix makes the product a long.
	 */
	private static final long ONE_LONG_DAY = 24 * 60 * 60 * 1000l;
	private static final String TAG = "SubscriptionMonitor";

	private static final String msgWebSubscriber = CommonStrings
			.get("You must have an Rdio Unlimited subscription in order to use the mobile apps. You currently have an Rdio Web subscription.  You can continue to use the mobile app only to listen to 30 second preview clips.  Please upgrade your subscription to use the mobile app's full features.");

	private static final String msgEndingTomorrow = CommonStrings
			.get("Your free trial is ending tomorrow. Visit Rdio.com from your computer for more information.");
	private static final String msgEndingToday = CommonStrings
			.get("Your free trial is ending today. Visit Rdio.com from your computer for more information.");
	private static final String msgSubscriptionEnded = CommonStrings
			.get("Without an Rdio Unlimited subscription you can only listen to 30 second clips. Visit Rdio.com from your computer to subscribe.");
	private static final String msgCompEnded = CommonStrings
			.get("Your Rdio credit has expired, but you can still keep the music playing! Subscribe now!");
	private static final String msgCompEndingTomorrow = CommonStrings
			.get("Your Rdio credit is ending tomorrow. Subscribe now to keep the music playing!");
	private static final String msgCompEndingToday = CommonStrings
			.get("Your Rdio credit ends today.Subscribe now to keep the music playing!");
}
