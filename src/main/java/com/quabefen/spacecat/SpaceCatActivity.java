/*
 * Hosts the game's GL surface and switches the scene controller that drives it between the main
 * menu and individual levels, all loaded into one shared World. onCreate builds the SceneRenderer
 * and starts loading the menu controller. The loaded controller is reported back through
 * onSceneLoaded, which hands it to the renderer on the UI thread and makes it the target for key
 * and lifecycle events. openLevel puts up a loading overlay, detaches the renderer's controller
 * and loads an XmlSceneController. onSceneDraw then removes the overlay and re-enables input.
 */
package com.quabefen.spacecat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quabefen.client.BillingGenericInterface;
import com.quabefen.client.GameStickBillingService;
import com.quabefen.client.PillTreeTools;
import com.quabefen.spacecat.data.Level;
import com.quabefen.spacecat.data.Settings;
import com.quabefen.spacecat.dialogs.InGameDialogListener;
import com.quabefen.spacecat.game.XmlSceneController;
import com.quabefen.spacecat.menu.MainMenuSceneController;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;

public class SpaceCatActivity extends Activity {

  public static final boolean WORLD_2_IS_INCLUDED = true;

  private static final boolean USING_GOOGLE_IAB = false;

  /**
   * Menu controller created once in onCreate and reloaded by showMainMenu; unlike
   * mCurrentController it is never replaced.
   */
  private SceneController mController;
  
  private SceneRenderer mViewRenderer;
  private GLSurfaceView mGlView;

  /**
   * Single World passed to every loadScene call, so menu and levels are rebuilt into the same
   * instance.
   */
  private World mWorld = new World();
  
  /**
   * Receives key and lifecycle events; null until the first onSceneLoaded, and only assigned on
   * the UI thread.
   */
  private SceneController<? extends Scene, ? extends InputController> mCurrentController;

  /**
   * Set by openLevelOnUiThread and cleared by onSceneDraw; while true, all three key handlers
   * consume every event.
   */
  private boolean mShowingLoading;

  /**
   * Created lazily on first use by getRandomUnusedTip.
   */
  private RandomFactUtil mRandomFactUtil;

  private BillingGenericInterface mBillingService;

  private MyGreenTrottleService mGreenThrottleControllerService;

  @SuppressWarnings("deprecation")
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Makes the hardware volume keys adjust the music stream.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // requestFeature must run before setContentView, or Android throws.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    
    setContentView(R.layout.main);
    
    mGlView = (GLSurfaceView) findViewById(R.id.glview);
    mGlView.setKeepScreenOn(true);

    mViewRenderer = new SceneRenderer(mGlView, new Settings(this).isHighQualityEnabled());
    mGlView.setRenderer(mViewRenderer);

    mController = new MainMenuSceneController(this, mViewRenderer);
    // mCurrentController stays null until this load reports back through onSceneLoaded, so keys
    // fall through to default handling meanwhile.
    mController.loadScene(mWorld);
    
    mBillingService = new GameStickBillingService(this);

    mGreenThrottleControllerService = new MyGreenTrottleService();
    // Paired with UnbindService in onDestroy.
    mGreenThrottleControllerService.BindService(this);
  }

  /**
   * May be called off the UI thread, so renderer and current controller are switched inside one
   * posted runnable, keeping input and drawing on the same controller.
   */
  public void onSceneLoaded(final SceneController<? extends Scene,? extends InputController> controller) {
    runOnUiThread(new Runnable() {
      public void run() {
        mViewRenderer.setSceneController(controller);
        mCurrentController = controller;
        MemoryHelper.compact();
      }
    });
  }
  
  public void onSceneLoadFailed(SceneController<? extends Scene, ? extends InputController> controller) {
    runOnUiThread(new Runnable() {
      public void run() {
        // Failure is reported with the "world_1" identifier whichever controller failed.
        PillTreeTools.itemInstallationWrong(SpaceCatActivity.this, "world_1");
      }
    });
  }
  
  /**
   * While the loading screen is up, every key event is consumed. Releasing the search key saves a
   * screenshot, and the key then still goes through normal dispatch.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
      mViewRenderer.saveScreenshot();
      Toast.makeText(this, getString(R.string.saving_screenshot), Toast.LENGTH_SHORT).show();
    }
    // The loading flag short-circuits first, so the controller is not consulted during loading; if
    // the controller declines, default dispatch runs and can reach onKeyDown/onKeyUp below.
    return mShowingLoading || (mCurrentController != null && mCurrentController.onKeyPressed(event)) ? true : super.dispatchKeyEvent(event);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg) {
    // super.onKeyDown is never called, so default Activity key handling does not run from here;
    // with no controller the key is reported unhandled.
    return mShowingLoading ? true : mCurrentController != null ? mCurrentController.onKeyDown(keyCode, msg) : false;
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent msg) {
    return mShowingLoading ? true : mCurrentController != null ? mCurrentController.onKeyUp(keyCode, msg) : false;
  }  

  /**
   * The overlay is only queued here, so loading may start before it appears. The old controller is
   * detached from the renderer before the new one loads into the shared World.
   */
  public void openLevel(final Level level) {
    runOnUiThread(new Runnable() {
      public void run() {
        openLevelOnUiThread(level);
      };
    });
    mViewRenderer.removeController();

    XmlSceneController levelController = new XmlSceneController(this, mViewRenderer, level);
    levelController.loadScene(mWorld);
  }

  /**
   * The loading flag is set first so input is blocked as soon as the overlay goes up.
   */
  public synchronized void openLevelOnUiThread(final Level level) {
    mShowingLoading = true;

    findViewById(R.id.in_game_indicators).setVisibility(View.INVISIBLE);
    ViewGroup rootView = (ViewGroup)findViewById(R.id.layout_root);
    // Inflating with a parent attaches the layout and returns that parent, so the lookups below
    // search the whole root hierarchy.
    View loadingViewFresh = View.inflate(this, R.layout.loading_view, rootView);
    loadingViewFresh.findViewById(R.id.loading_texts).setVisibility(View.VISIBLE);
    
    TextView levelNameView = (TextView)loadingViewFresh.findViewById(R.id.loading_level_name);
    TextView worldNameView = (TextView) loadingViewFresh.findViewById(R.id.loading_world_name);
    TextView tipView = (TextView) loadingViewFresh.findViewById(R.id.loading_tip);
    Typeface typeface = SpaceCat.getCustomTypeface(getApplicationContext());
    levelNameView.setTypeface(typeface);
    worldNameView.setTypeface(typeface);
    tipView.setTypeface(typeface);
    
    levelNameView.setText(level.getLevelName());
    worldNameView.setText(level.getWorldName());
    tipView.setText(getRandomUnusedTip());
  }

  private String getRandomUnusedTip() {
    if (mRandomFactUtil == null) {
      mRandomFactUtil = new RandomFactUtil(this);
    }
    return mRandomFactUtil.getNonRepeatingRandomFact();
  }
  
  /**
   * Clears the loading flag and removes both the loading view and the splash view together.
   */
  public void onSceneDraw() {
    runOnUiThread(new Runnable() {
      public void run() {
        mShowingLoading = false;
        ViewGroup rootView = (ViewGroup) findViewById(R.id.layout_root);
        rootView.removeView(rootView.findViewById(R.id.loadingView));
        rootView.removeView(rootView.findViewById(R.id.splash));
      }
    });
  }
  
  /**
   * Shows the loading overlay but leaves mShowingLoading unset, so input still reaches the current
   * controller while the menu reloads.
   */
  public void showMainMenu() {
    runOnUiThread(new Runnable() {
      public void run() {
        final ViewGroup view = (ViewGroup)findViewById(R.id.layout_root);
        View.inflate(SpaceCatActivity.this, R.layout.loading_view, view);
        SpaceCatActivity.this.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        SpaceCatActivity.this.findViewById(R.id.in_game_indicators).setVisibility(View.INVISIBLE);
      };
    });

    mViewRenderer.removeController();
    mController.loadScene(mWorld);
  }

  public void showAchievements() {
  }

  public static boolean isTablet(Context context) {
    // Masks the size bits of screenLayout; LARGE and XLARGE count as tablets, while NORMAL is
    // below LARGE and gives false.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The controller pauses before the GL view stops rendering.
    if (mCurrentController != null) {
      mCurrentController.onPause(this);
    }

    mGlView.onPause();

    // Any present "loading" view is made visible while paused.
    final View loading = findViewById(R.id.loading);
    if (loading != null) {
      loading.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // Order on resume: GL view, then controller, then renderer.
    mGlView.onResume();
      
    if (mCurrentController != null) {
      mCurrentController.onResume(this);
    }

    mViewRenderer.onResume();

    // The helper is only called on Honeycomb and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      HoneyCombUtils.hideSystemUi(mGlView);
    }
  }

  @Override
  public void onLowMemory() {
    final Settings settings = new Settings(this);
    // Acts only while high quality is on: toggling turns it off, so later calls skip this block
    // and do not switch it back. gc is requested either way.
    if (Settings.isHighQualityEnabled(this)) {
      settings.toggleQuality();
      if (mCurrentController != null) {
        mCurrentController.onLowMemory();
      }
    }
    System.gc();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    mViewRenderer.removeController();
    mViewRenderer.onDestroy();
    mBillingService.unbind();
    mGreenThrottleControllerService.UnbindService(this);
    
    // Ends the process only after renderer, billing and controller service have been released.
    System.exit(0);
  }

  public void startBuyingPills(String sku, InGameDialogListener inGameDialogListener) {
    mBillingService.startBuyPills(sku, inGameDialogListener);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  public MyGreenTrottleService getGreenThrottleService() {
    return mGreenThrottleControllerService;
  }

  public boolean isUsingController() {
    // A device without a touch screen always counts as using a controller; otherwise it depends on
    // the service's connection.
    return !SpaceCat.hasTouchScreen() ? true : mGreenThrottleControllerService.isConnected();
  }
}
