/*
 * Shows a full-screen screensaver that either loops a video or cycles photo entries from
 * SaverMedia, with a dim layer, a bottom scrim, captions and an optional clock drawn on top.
 * Bitmaps are decoded on one worker thread and handed back through the main-thread handler, where
 * each result is dropped unless running is still set and the captured generation still matches.
 * Photos flow from loadInitial, which shows the first decodable entry, to preload, which decodes
 * the next one and schedules next, to advance, which runs the transition and calls preload again.
 * stop(), also run on detach, cancels all pending work.
 */
package tv.luma.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen screensaver showing photos or a looping video, with optional captions and clock. */
final class SaverView extends FrameLayout {
  private final SharedPreferences prefs;
  private final SaverMedia media;
  private final SaverPictureView picture;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private TextView title, credit, clock;
  private VideoView video;
  private List<SaverMedia.Entry> entries;
  /**
   * nextIndex is the entry the pending or preloaded bitmap belongs to; generation is bumped by
   * stop so stale posted results return early; failed counts consecutive decode failures in
   * preload.
   */
  private int nextIndex = 0, generation = 1, failed = 0;
  /**
   * preloaded holds a decoded bitmap until advance consumes it; transitioning blocks a second
   * advance while a transition is still running.
   */
  private Bitmap preloaded; private boolean running = true, transitioning = false;
  private final Runnable next = () -> { if (running) advance(); };
  // Updates the clock, shifts it slightly each minute, and re-runs at the next minute boundary.
  private final Runnable tick = new Runnable(){@Override public void run(){if(!running)return;clock.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));FrameLayout.LayoutParams p=(LayoutParams)clock.getLayoutParams();p.bottomMargin=Ui.dp(getContext(),28+(System.currentTimeMillis()/60000%3)*5);clock.setLayoutParams(p);handler.postDelayed(this,60000-System.currentTimeMillis()%60000);}};

  SaverView(Context context){
    super(context);
    prefs=context.getSharedPreferences("luma",Context.MODE_PRIVATE); media=new SaverMedia(context);
    String mode=prefs.getString("saverMode","scenic"); setBackgroundColor(Color.BLACK);
    setContentDescription("Luma screensaver"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    setFocusableInTouchMode(true); setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    String fit=prefs.getString("saverFraming","auto");
    // True is passed only for framing "fit", or for "auto" in art mode; any other combination
    // passes false.
    picture=new SaverPictureView(context,fit.equals("fit")||(fit.equals("auto")&&mode.equals("art"))); addView(picture,new LayoutParams(MATCH_PARENT,MATCH_PARENT));
    View dim=new View(context); dim.setBackgroundColor(Color.BLACK);
    // saverDim is a percentage turned into overlay alpha, so 40 gives a black layer at 0.4
    // opacity.
    dim.setAlpha(prefs.getInt("saverDim",0)/100f); addView(dim,new LayoutParams(MATCH_PARENT,MATCH_PARENT));
    View scrim=new View(context); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00000000,0xd9000000})); addView(scrim,new LayoutParams(MATCH_PARENT,Ui.dp(context,170),Gravity.BOTTOM));
    LinearLayout bottom=new LinearLayout(context); bottom.setOrientation(LinearLayout.VERTICAL);
    title=Ui.text(context,"",17,Ui.WHITE); title.setMaxLines(2); credit=Ui.text(context,"",10,0xffdee3eb); credit.setMaxLines(2); credit.setPadding(0,Ui.dp(context,7),0,0);
    title.setShadowLayer(Ui.dp(context,3),0,Ui.dp(context,1),0xff000000); credit.setShadowLayer(Ui.dp(context,2),0,Ui.dp(context,1),0xff000000); bottom.addView(title); bottom.addView(credit);
    LayoutParams bp=new LayoutParams(Ui.dp(context,650),WRAP_CONTENT,Gravity.BOTTOM|Gravity.LEFT); bp.leftMargin=Ui.dp(context,32); bp.bottomMargin=Ui.dp(context,30); addView(bottom,bp); bottom.setVisibility(prefs.getBoolean("saverCaptions",true)?VISIBLE:GONE);
    clock=Ui.text(context,"",27,Ui.WHITE); clock.setShadowLayer(Ui.dp(context,3),0,Ui.dp(context,1),0xff000000);
    LayoutParams cp=new LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.RIGHT); cp.rightMargin=Ui.dp(context,32); cp.bottomMargin=Ui.dp(context,28); addView(clock,cp); clock.setVisibility(prefs.getBoolean("saverClock",false)?VISIBLE:GONE);
    // tick reschedules itself at each minute boundary: at 15 seconds past the minute it waits
    // 60000 - 15000 = 45000 ms, and the margin cycles through 28, 33 and 38 dp.
    if(clock.getVisibility()==VISIBLE) handler.post(tick);
    // The scrim only darkens the area behind the captions and clock, so it is hidden when neither
    // is shown.
    if(!prefs.getBoolean("saverCaptions",true)&&!prefs.getBoolean("saverClock",false)) scrim.setVisibility(GONE);
    // Video mode falls back to photos when startVideo finds no usable URI; any mode other than art
    // loads scenic.
    if(mode.equals("video")&&startVideo())return; startPhotos(mode.equals("art")?"art":"scenic");
  }

  /**
   * An empty collection falls back to scenic. Shuffling defaults to on and reorders the list
   * before the first load.
   */
  private void startPhotos(String mode){entries=media.entries(mode); if(entries.isEmpty()) entries=media.entries("scenic"); if(prefs.getBoolean("saverShuffle",true))Collections.shuffle(entries); loadInitial();}
  /**
   * The worker tries entries in order until one decodes. If entries 0 and 1 of 5 fail and 2
   * succeeds, entry 2 is shown and nextIndex becomes 3. If none decode, a message replaces the
   * captions.
   */
  private void loadInitial(){if(entries.isEmpty())return;int g=generation;worker.execute(()->{for(int i=0;i<entries.size();i++){Bitmap b=media.bitmap(entries.get(i));if(b!=null){int idx=i;handler.post(()->{if(!running||g!=generation)return; picture.display(b); caption(entries.get(idx)); nextIndex=(idx+1)%entries.size(); preload();});return;}}handler.post(()->{if(running&&g==generation){title.setText("Artwork unavailable");credit.setText("Choose another collection in screensaver settings.");}});});}
  private void caption(SaverMedia.Entry e){title.setText(e.title); credit.setText(e.credit);}

  /**
   * A failed decode moves to the following entry and retries until failed reaches the entry count,
   * so one full loop of failures ends the retries. A success resets failed and schedules next
   * after saverInterval seconds (default 30, so 30000 ms). Removing next first keeps only one
   * advance pending.
   */
  private void preload(){if(!running||entries.isEmpty())return;int g=generation,idx=nextIndex;worker.execute(()->{Bitmap b=media.bitmap(entries.get(idx));handler.post(()->{if(!running||g!=generation)return;if(b==null){nextIndex=(idx+1)%entries.size();if(++failed<entries.size())preload();return;}failed=0;preloaded=b;handler.removeCallbacks(next);handler.postDelayed(next,prefs.getInt("saverInterval",30)*1000L);});});}
  /**
   * The entry is read before nextIndex moves so the caption matches the preloaded bitmap. The
   * caption changes and the next preload starts only after the transition finishes.
   */
  private void advance(){if(transitioning||preloaded==null)return;transitioning=true;Bitmap b=preloaded;preloaded=null;SaverMedia.Entry e=entries.get(nextIndex);nextIndex=(nextIndex+1)%entries.size();picture.transition(b,prefs.getBoolean("motion",true),()->{if(!running)return;caption(e);transitioning=false;preload();});}

  private boolean startVideo(){
    String source=prefs.getString("saverVideoSource","local"); Uri uri=null;
    // An empty stored URI string or a missing local file leaves no source, and the method returns
    // false.
    if(source.equals("local")&&media.videoFile().isFile())uri=Uri.fromFile(media.videoFile());
    else if(source.equals("document"))uri=Uri.parse(prefs.getString("saverVideoUri",""));
    else if(source.equals("stream"))uri=Uri.parse(prefs.getString("saverVideoUrl","")); if(uri==null||uri.toString().isEmpty())return false;
    video=new VideoView(getContext());
    // Request audio focus only when the video's own sound is wanted; the volume is applied on prepare.
    video.setAudioFocusRequest(prefs.getBoolean("saverVideoAudio",false)?AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:AudioManager.AUDIOFOCUS_NONE);
    // Index 0 puts the video under the dim, scrim, caption and clock views added earlier.
    addView(video,0,new LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER)); picture.setVisibility(GONE);
    title.setText("Nature loop"); credit.setText(source.equals("local")?prefs.getString("saverVideoCredit","Local video"):"Your video source");
    // Looping is enabled and volume stays 0 unless saverVideoAudio is set.
    video.setOnPreparedListener(mp->{if(!running||video==null)return; mp.setLooping(true); boolean wantAudio=prefs.getBoolean("saverVideoAudio",false); mp.setVolume(wantAudio?1:0,wantAudio?1:0); video.start();});
    // On a playback error the video is removed and scenic photos take over; returning true reports
    // the error as handled.
    video.setOnErrorListener((mp,what,extra)->{if(!running||video==null)return true;video.stopPlayback();removeView(video);video=null;picture.setVisibility(VISIBLE);startPhotos("scenic");return true;}); video.setVideoURI(uri); return true;
  }

  /**
   * The running check makes repeated calls harmless. Bumping generation and clearing the handler
   * cancels tick, next and any posted results, and the executor cannot be reused afterwards.
   */
  void stop(){if(!running)return; running=false; generation++; handler.removeCallbacksAndMessages(null); picture.release(); preloaded=null; if(video!=null){video.stopPlayback();video=null;} worker.shutdownNow();}
  @Override protected void onDetachedFromWindow(){stop();super.onDetachedFromWindow();}
}
