/*
 * Shows the about screen: a scaled logo, a contact button that opens an email chooser, three tiles
 * that open store pages, and a checkbox for the personalized-ads choice. onCreate wires everything
 * once. The layout heights are fixed fractions of the screen height, and the contact block grows
 * when the ads checkbox is shown. Store links go through openMarketLink, which uses
 * BaseMusicActivity's music-aware launcher so the menu music stops while the store is shown.
 */
package dalvitor.actionmovie.free;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;

public class AboutActivity extends BaseMusicActivity {
  private ViewGroup mainLayout;
  private ImageView logoView;
  private ViewGroup contactLayout;
  private ViewGroup appsLayout;
  private ViewGroup firstAppLayout;
  private ViewGroup secondAppLayout;
  private ViewGroup thirdAppLayout;
  private TextFitTextView firstAppName;
  private TextFitTextView secondAppName;
  private TextFitTextView thirdAppName;
  private ImageView contactButton;
  private CheckBox personalizedAdsCheckBox;

  /**
   * Opens a store page only if some installed activity can handle the URI; otherwise the click
   * does nothing. Passing false makes onPause stop the menu music while the external app is in
   * front.
   */
  private void openMarketLink(String link) {
    Uri uri = Uri.parse(link);
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
      startActivityWithMusic(goToMarket, false);
    }
  }

  @Override
  protected void applyBackground() {
    ((MovieBoothApp)getApplication()).setRecycledBackground(mainLayout, R.drawable.about_background);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout and mainLayout must exist before super.onCreate, because BaseActivity.onCreate
    // calls applyBackground, which draws into mainLayout. Swapping these steps would hand it a
    // null view.
    setContentView(R.layout.about);

    mainLayout = (ViewGroup)findViewById(R.id.about_mainLayout);

    super.onCreate(savedInstanceState);

    logoView = (ImageView)findViewById(R.id.about_logo);
    contactLayout = (ViewGroup)findViewById(R.id.about_contactLayout);
    contactButton = (ImageView)findViewById(R.id.about_contact);
    personalizedAdsCheckBox = (CheckBox)findViewById(R.id.about_personalizedAds);
    appsLayout = (ViewGroup)findViewById(R.id.about_appsLayout);
    firstAppLayout = (ViewGroup)findViewById(R.id.about_firstAppLayout);
    secondAppLayout = (ViewGroup)findViewById(R.id.about_secondAppLayout);
    thirdAppLayout = (ViewGroup)findViewById(R.id.about_thirdAppLayout);
    firstAppName = (TextFitTextView)findViewById(R.id.about_firstAppName);
    secondAppName = (TextFitTextView)findViewById(R.id.about_secondAppName);
    thirdAppName = (TextFitTextView)findViewById(R.id.about_thirdAppName);

    // The stored choice is applied before the listener is attached, so setting the initial state
    // does not write it back.
    personalizedAdsCheckBox.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(this));
    personalizedAdsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        savePersonalizedAdsChoice();
      }
    });
    // The checkbox is shown only where GDPR consent is required. Its visibility is read again
    // below to size the contact block.
    personalizedAdsCheckBox.setVisibility(
        AppLibraryActivity.isGDPRRequired(this) ? View.VISIBLE : View.GONE
    );

    DisplayMetrics dm = getResources().getDisplayMetrics();
    int screenHeight = dm.heightPixels;

    ViewGroup.LayoutParams layoutLogoParams = logoView.getLayoutParams();
    // Heights are fractions of the screen height in pixels, truncated by the cast. On a 1920 px
    // screen the logo gets 422 px.
    layoutLogoParams.height = (int)(0.22f*screenHeight);
    logoView.setLayoutParams(layoutLogoParams);

    ViewGroup.LayoutParams layoutContactParams = contactLayout.getLayoutParams();
    boolean isEeaPerson = personalizedAdsCheckBox.getVisibility() == View.VISIBLE;
    // With the checkbox visible the contact block takes 70% of the height (1344 of 1920 px)
    // instead of 56% (1075 px), leaving room for it.
    layoutContactParams.height = (int)((isEeaPerson ? 0.7f : 0.56f)*screenHeight);
    contactLayout.setLayoutParams(layoutContactParams);

    ViewGroup.LayoutParams layoutAppsParams = appsLayout.getLayoutParams();
    // Three fifths of the height, for example 1152 of 1920 px.
    layoutAppsParams.height = (int)(3.0f/5.0f*screenHeight);
    appsLayout.setLayoutParams(layoutAppsParams);

    // The three app names are registered with one synchronizer built with 50.0f.
    TextSizeSynchronizer textSync = new TextSizeSynchronizer(50.0f);
    textSync.register(firstAppName);
    textSync.register(secondAppName);
    textSync.register(thirdAppName);

    contactButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // ACTION_SEND with the message/rfc822 type limits the chooser to apps that handle email;
        // the recipient and subject are prefilled.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@developer.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Movie Booth FX] ");
        try {
          startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
          Toast.makeText(AboutActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
      }
    });

    firstAppLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMarketLink("market://details?id=com.example.firstapp");
      }      
    });

    secondAppLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMarketLink("market://details?id=" + getApplicationContext().getPackageName());
      }      
    });
    
    thirdAppLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMarketLink("market://details?id=" + getApplicationContext().getPackageName());
      }      
    });
  }

  /**
   * Saves the current checkbox state through the shared library on every toggle; onCreate reads
   * the initial state from the same store.
   */
  protected void savePersonalizedAdsChoice() {
    AppLibraryActivity.setPersonalizedAdsAccepted(
        this,
        personalizedAdsCheckBox.isChecked()
    );
  }

}
