/*
 * Collects one age choice from three mutually exclusive options and lets the accept and reject
 * buttons fire the callback only once an age is chosen. onCreate restores any saved age, then
 * wires the age options, builds the terms text from app-provided HTML, and finally hooks up the
 * buttons. The chosen age and the last shown toast are shared by all click handlers, so only one
 * toast shows at a time.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.widget.NavButtonStyler;
import com.mobile.bizo.widget.TextFitTextView;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Full-screen dialog that asks for the user's age and shows the terms to accept or reject.
 */
public class AgeTermsDialog extends Dialog {
	protected static final String SELECTED_AGE_SAVE_KEY = "selectedAge";
	
	/**
	 * Both methods are called only after an age has been chosen, and this class never dismisses
	 * itself, so the implementer decides what happens next.
	 */
	public interface AgeTermsCallback {
		void onTermsAccepted(AgeTermsDialog dialog);
		void onTermsRejected(AgeTermsDialog dialog);
	}
	
	protected CheckedTextView ageAdultTV;
	protected CheckedTextView ageTeenTV;
	protected CheckedTextView ageChildTV;
	
	protected TextView termsTV;
	protected TextFitTextView acceptTV;
	protected TextFitTextView rejectTV;
	protected ViewGroup agesContainer;
	protected ImageView ageTermsInfoButton;
	
	/**
	 * Null until an option is tapped or a valid name is restored in onCreate; isAgeSelected and
	 * both buttons treat null as no choice.
	 */
	protected AppLibraryActivity.UserAge selectedAge;
	protected AgeTermsCallback callback;
	
	/**
	 * Kept so a new toast from the info button or the no-age check cancels the previous one
	 * instead of queueing behind it.
	 */
	protected Toast previousToast;
	
	public AgeTermsDialog(Context context) {
		super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
	}
	
	public AgeTermsCallback getCallback() {
		return callback;
	}

	/**
	 * Overridable layout resource; a replacement must contain every view id looked up in the init
	 * methods, otherwise calls on the looked-up views throw.
	 */
	public int getLayoutId() {
		return LayoutIds.age_terms_dialog;
	}

	public AppLibraryActivity.UserAge getSelectedAge() {
		return selectedAge;
	}

	protected void initAcceptRejectButtons(Bundle savedInstanceState) {
		acceptTV = (TextFitTextView) findViewById(ViewIds.age_terms_accept);
		acceptTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A true result means no age was chosen and the hint was shown, so the callback is
				// skipped.
				if (!showNoAgeSelectedToastIfNecessary()) {
					if (callback != null) {
						callback.onTermsAccepted(AgeTermsDialog.this);
					}
				}
			}
		});
		
		rejectTV = (TextFitTextView) findViewById(ViewIds.age_terms_reject);
		rejectTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!showNoAgeSelectedToastIfNecessary()) {
					if (callback != null) {
						callback.onTermsRejected(AgeTermsDialog.this);
					}
				}
			}
		});
		
		NavButtonStyler buttonStyler = new NavButtonStyler();
		buttonStyler.style(acceptTV, rejectTV);
	}

	protected CheckedTextView initAgeOption(int viewId, final AppLibraryActivity.UserAge age) {
		final CheckedTextView result = (CheckedTextView) findViewById(viewId);
		Util.adjustTextSize(result, 0.55f);
		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks only the tapped option and unchecks the other two, giving radio-button
				// behaviour without a RadioGroup; initAgeUI assigns all three fields during
				// onCreate, before any click can arrive.
				CheckedTextView[] options = new CheckedTextView[] { ageAdultTV, ageTeenTV, ageChildTV };
				for (CheckedTextView option : options) {
					option.setChecked(option == result);
				}
				selectedAge = age;
				// Clears the highlight that showNoAgeSelectedToastIfNecessary turns on when a
				// button is pressed without a choice.
				agesContainer.setSelected(false);
			}
		});
		return result;
	}

	protected void initAgeUI(Bundle savedInstanceState) {
		ageTermsInfoButton = (ImageView) findViewById(ViewIds.age_terms_info);
		ageTermsInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String infoMessage = getContext().getString(StringIds.age_terms_info);
				if (!isAgeSelected()) {
					infoMessage += " " + getContext().getString(StringIds.age_terms_no_age_selected);
				}

				if(previousToast != null) {
					previousToast.cancel();
				}
				previousToast = Toast.makeText(getContext(), infoMessage, Toast.LENGTH_LONG);
				previousToast.show();
			}
		});
		agesContainer = (ViewGroup) findViewById(ViewIds.age_terms_ages);
		
		ageAdultTV = initAgeOption(ViewIds.age_terms_adult, AppLibraryActivity.UserAge._18_AND_MORE);
		ageTeenTV = initAgeOption(ViewIds.age_terms_teen, AppLibraryActivity.UserAge._12_15);
		ageChildTV = initAgeOption(ViewIds.age_terms_child, AppLibraryActivity.UserAge._7_11);
	}
	
	protected void initTerms(Bundle savedInstanceState) {
		// The cast requires the application object to be an AppLibraryApp, which supplies the
		// text-size factor, the HTML message and the policy URL.
		AppLibraryApp app = (AppLibraryApp) getContext().getApplicationContext();
		termsTV = (TextView) findViewById(ViewIds.age_terms_text);
		Util.adjustTextSize(termsTV, app.getAgeTermsTextHeightMult());
		Spanned gdprMessage =  Html.fromHtml(app.getGDPRMessage());
		String gdprAdPolicyUrl = app.getGDPRAdPolicyUrl();
		// The format string gets three resource strings and the policy URL as its four arguments,
		// and the result is parsed as HTML so its links become spans.
		Spanned gdprAdPolicyMessage = Html.fromHtml(getContext().getString(StringIds.gdpr_ad_policy_message,
				getContext().getString(StringIds.gdpr_ad_policy_first_arg),
				getContext().getString(StringIds.gdpr_ad_policy_second_arg),
				getContext().getString(StringIds.gdpr_ad_policy_third_arg),
				gdprAdPolicyUrl));
		
		CharSequence fullMessage = TextUtils.concat(gdprMessage, "\n\n", gdprAdPolicyMessage);
		termsTV.setText(fullMessage);
		// Without LinkMovementMethod the link spans would render, but tapping them would do
		// nothing.
		termsTV.setMovementMethod(LinkMovementMethod.getInstance());
	}

	protected boolean isAgeSelected() {
		return selectedAge != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutId());
		// Back presses and outside touches are ignored, so the dialog leaves the screen only
		// through code the callback runs.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		if (savedInstanceState != null) {
			try {
				// When no age was saved, the stored empty string makes valueOf throw
				// IllegalArgumentException, which is swallowed so selectedAge stays null.
				selectedAge = AppLibraryActivity.UserAge.valueOf(savedInstanceState.getString(SELECTED_AGE_SAVE_KEY, ""));
			} catch (IllegalArgumentException e) {
			}
		}
		
		initAgeUI(savedInstanceState);
		initTerms(savedInstanceState);
		initAcceptRejectButtons(savedInstanceState);
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// Stores the enum name so onCreate can rebuild the value with valueOf; an empty string
		// marks no selection.
		bundle.putString(SELECTED_AGE_SAVE_KEY, selectedAge != null ? selectedAge.name() : "");		
		return bundle;
	}

	public void setCallback(AgeTermsCallback callback) {
		this.callback = callback;
	}

	/**
	 * Shows a hint and highlights the age options when no age is chosen yet.
	 *
	 * @return true if no age was selected and the hint was shown
	 */
	protected boolean showNoAgeSelectedToastIfNecessary() {
		boolean eventHandled = false;
		
		if (!isAgeSelected()) {
			if(previousToast != null) {
				previousToast.cancel();
			}
			
			previousToast = Toast.makeText(getContext(), StringIds.age_terms_no_age_selected, Toast.LENGTH_SHORT);
			previousToast.show();
			agesContainer.setSelected(true);
			eventHandled = true;
		}
		return eventHandled;
	}
	
}
