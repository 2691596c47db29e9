/*
 * Asks Facebook for a like of a fixed page object and unlocks effects once the like is confirmed.
 * requestLike opens the active session, and its status callback schedules like requests on a
 * shared Handler. A like POST fails with error 200 when the publish permission is missing. In that
 * case the code sets pendingPublishReauthorization and asks for the permission. The
 * OPENED_TOKEN_UPDATED callback that follows schedules a burst of retries and a timeout check.
 * Success or error 3501 records the like in shared preferences and calls onEffectsUnlocked.
 * callbackActive keeps further status callbacks from scheduling more work while a burst is in
 * flight.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base class for all activities allowing user to like us on Facebook
 */
public abstract class LikeActivity extends BaseMusicActivity {
	
	/**
	 * The only permission checked by hasAllPermissions and requested when a like fails with error
	 * 200.
	 */
	private static final List<String> publishPermissions = Arrays.asList("publish_actions");

	/**
	 * True from the moment extra permissions are requested until the token update arrives or
	 * session.isOpened() is false. Saved in the instance state so it survives activity recreation.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * Cleared when the retry burst is scheduled and set again by any completed like result, except
	 * error 200, or by the timeout runnable; while cleared, session status callbacks do nothing.
	 */
	private boolean callbackActive = true;
	/**
	 * Bound to the thread that creates the activity; every like attempt and the timeout run
	 * through it, so removeCallbacksAndMessages(null) cancels them together.
	 */
	private Handler handler = new Handler();
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the session whenever one exists, a cancel included, so a pending
		// request ends; super is always called.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data); 
		}
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the key written in onSaveInstanceState; defaults to false when the bundle lacks
			// it.
			pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is still passed on to super, so normal back handling continues after the session
		// is closed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        closeSession();
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
	}

	protected void closeSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Calls b() on the active session; with no active session nothing happens.
			session.b();
		}
	}

	protected void requestLike() {
		// Offline, only a toast is shown and no session is opened.
		if(!isOnline()) {
			Toast.makeText(this, "You must have Internet Access to use this application", Toast.LENGTH_SHORT).show();
		} else {
			// With allowLoginUI true the login screen may appear; the callback can run several
			// times as the session state changes.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@SuppressWarnings("synthetic-access")
				@Override
				public void call(final Session session, SessionState state, Exception exception) {
					if(!callbackActive) {
						return;
					}
					// When session.isOpened() is false, any pending reauthorization is dropped and
					// nothing is posted.
					if (!session.isOpened()) {
						pendingPublishReauthorization = false;
						return;
					}
					
					// Delays in ms for like attempts; normally one immediate attempt. After a
					// permission request the burst is 0, 500, 1000, 2500 and 5000.
					List<Integer> postDelays = new ArrayList<Integer>();
					postDelays.add(0);
					if (pendingPublishReauthorization && 
						state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
						pendingPublishReauthorization = false;
						callbackActive = false;
						postDelays.add(500);
						postDelays.add(1000);
						postDelays.add(2500);
						postDelays.add(5000);
					}
					
					for(int x : postDelays) {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {					
				                // Post a like of the app's page
								final Runnable likeTask = this;
								Bundle params = new Bundle();
								// Uses the token the session holds when this attempt runs, so
								// later retries can pick up a refreshed token.
								params.putString("access_token", session.getAccessToken());					
								params.putString("object", "https://app.example/");
								Request request = new Request(session, "/me/og.likes", params, HttpMethod.POST, 
										new Request.Callback() {
											@Override
											public void onCompleted(Response response) {
												FacebookRequestError error = response.getError();
												if(error != null) {
											        int errorCode = error.getErrorCode();
											        if(errorCode == 200) { // Cannot publish permission - need to ask for additional permission
											        	// Only one permission request runs at a time; error
											        	// 200 from other attempts while one is pending is
											        	// ignored.
											        	if(!pendingPublishReauthorization) {
												        	List<String> permissions = session.getPermissions();
												        	// If publish_actions is already granted, no request
												        	// is made and this attempt ends silently.
												        	if (!hasAllPermissions(publishPermissions, permissions)) {
												    			// Set before the request so the OPENED_TOKEN_UPDATED
												    			// callback that follows starts the retry burst.
												    			pendingPublishReauthorization = true;
												    			
												                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												                		LikeActivity.this, publishPermissions);
												                session.requestNewPublishPermissions(newPermissionsRequest);
												        	}
											        	}
											        } else if(errorCode == 3501) { // User already liked us - we can mark it
														callbackActive = true;
														// Drops the retries still pending, not only this one.
														handler.removeCallbacksAndMessages(null);
														markUserLiked();
														onEffectsUnlocked();
														Toast.makeText(getApplicationContext(), 
																"You have already liked us. Some effects are unlocked, check them out!",
																Toast.LENGTH_SHORT).show();
											        } else { // Other error - please try later
											        	// Only this runnable is removed from the handler;
											        	// other queued attempts in a burst still run.
											        	callbackActive = true;
											        	handler.removeCallbacks(likeTask);
											        	Toast.makeText(getApplicationContext(), 
																"An unknown error occured. Try to like us again later.",
																Toast.LENGTH_SHORT).show();
											        }
												} else { // User just liked us - we can mark it
													// Same handling as error 3501, with a thank-you
													// message instead.
													callbackActive = true;
													handler.removeCallbacksAndMessages(null);
													markUserLiked();
													onEffectsUnlocked();
													Toast.makeText(getApplicationContext(), 
															"Thanks for like! Some effects have been unlocked, check them out!",
															Toast.LENGTH_SHORT).show();
												}
											}
								});
								Request[] requests = { request };
				                RequestBatch requestBatch = new RequestBatch(requests);
				                // Sends a batch of one request through RequestAsyncTask;
				                // onCompleted above runs when the response arrives.
				                RequestAsyncTask task = new RequestAsyncTask(null, requestBatch);
				                task.execute();
							}
						}, x);
					}
					// Only for a retry burst: the check runs 250 ms after the last attempt, at
					// 5000 + 250 = 5250 ms. If no result has reset callbackActive by then, it
					// shows the failure message.
					if(postDelays.size() > 1) {
						handler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								if(!callbackActive) {
									Toast.makeText(getApplicationContext(), 
											"Cannot obtain required permissions from Facebook. Try to like us again later.",
											Toast.LENGTH_SHORT).show();
									callbackActive = true;
								}
							}
						}, postDelays.get(postDelays.size() - 1) + 250);
					}
				}
			});
		}
	}
	
	protected void markUserLiked() {
		// The flag is stored under "user_liked_app" in the private "preferences" file; commit
		// writes synchronously.
		SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("user_liked_app", true);
		editor.commit();
	}

	/**
	 * Returns true only when every wanted permission is in the granted collection; an empty wanted
	 * collection gives true.
	 */
	private boolean hasAllPermissions(Collection<String> wantedPermissions, Collection<String> permissions) {
	    for (String perm : wantedPermissions) {
	        if (!permissions.contains(perm)) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Hook for subclasses, called after a like is confirmed; empty here.
	 */
	protected void onEffectsUnlocked() { }
}
