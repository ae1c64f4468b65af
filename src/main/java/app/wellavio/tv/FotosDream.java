/*
 * Runs a screensaver that cross-fades the stored photos in shuffled order with a slow zoom, or
 * shows only a large clock when there are no photos. Two stacked slides take turns. advance picks
 * the next file, a single worker thread decodes it, and the result is posted back to the main
 * thread. There show fades the new slide in over the old one, and the next advance is scheduled
 * after the configured interval. tick refreshes the clock each minute. stop clears running, drops
 * pending posts and shuts down the worker, which ends both loops.
 */
package app.wellavio.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FotosDream extends DreamService {
  private static final float ZOOM = 1.06f;    // cuánto crece la foto mientras se muestra (Ken Burns)
  private static final long FADE = 1500L;     // foto nueva fundiendo sobre la anterior

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Random random = new Random();
  /**
   * Indexes 0 and 1 take turns as the incoming slide; each slide holds a dimmed background with
   * the photo on top.
   */
  private final FrameLayout[] slides = new FrameLayout[2];
  private final ImageView[] backs = new ImageView[2];   // fondo de la misma foto, en oscuro
  private final ImageView[] fronts = new ImageView[2];
  private LinearLayout clock;
  private TextView time, date, hint;
  private int screenW, screenH;
  /**
   * current stays -1 until the first photo is shown, and next is the queue index that advance
   * loads next.
   */
  private int current = -1, next;
  private long interval;
  private ExecutorService worker;  // carga y reduce las fotos fuera del hilo principal
  private List<File> queue = new ArrayList<>();
  private int misses;      // fotos seguidas que no se pudieron mostrar; evita lazo infinito

  private int dp(float v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    setInteractive(false);
    setFullscreen(true);
    // Tamaño al que se decodifican las fotos: como mucho el de las guardadas.
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // The decode size is the screen size capped at the stored-photo limits, so a 3840×2160 screen
    // gives 1920×1080. On a screen taller than it is wide the caps swap, so 1080×1920 stays
    // 1080×1920.
    screenW = Math.min(Fotos.W, dm.widthPixels);
    screenH = Math.min(Fotos.H, dm.heightPixels);
    if (dm.heightPixels > dm.widthPixels) { // por si la tele fuera vertical
      screenW = Math.min(Fotos.H, dm.widthPixels);
      screenH = Math.min(Fotos.W, dm.heightPixels);
    }
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    for (int i = 0; i < 2; i++) {
      FrameLayout slide = new FrameLayout(this);
      ImageView back = new ImageView(this);
      back.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // A black layer at 150 out of 255 darkens the background so the photo in front stands out.
      back.setColorFilter(Color.argb(150, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
      ImageView front = new ImageView(this);
      // Both layers fill the slide.
      slide.addView(back, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      slide.addView(front, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      // Slides start fully transparent until show fades one in.
      slide.setAlpha(0f);
      root.addView(slide, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      slides[i] = slide;
      backs[i] = back;
      fronts[i] = front;
    }
    clock = new LinearLayout(this);
    clock.setOrientation(LinearLayout.VERTICAL);
    time = text(40, 1f);
    date = text(16, 0.85f);
    hint = text(16, 0.6f);
    hint.setText("Añade fotos desde WellaVio, en el móvil o en el ordenador");
    hint.setVisibility(View.GONE);
    clock.addView(time);
    clock.addView(date);
    clock.addView(hint);
    // The clock's position is set in onDreamingStarted.
    root.addView(clock, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    setContentView(root);
  }

  private TextView text(float sp, float alpha) {
    TextView t = new TextView(this);
    t.setTextColor(Color.WHITE);
    t.setAlpha(alpha);
    t.setTextSize(sp);
    t.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    t.setShadowLayer(dp(6), 0, dp(1), Color.argb(170, 0, 0, 0));
    return t;
  }

  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();
    running = true;
    worker = Executors.newSingleThreadExecutor();
    // The setting is stored in seconds and converted here to milliseconds.
    interval = Fotos.prefs(this).getInt("interval", Fotos.INTERVAL) * 1000L;
    queue = Fotos.photos(this);
    // The queue is shuffled once here, and advance shuffles it again each time it wraps.
    Collections.shuffle(queue, random);
    boolean empty = queue.isEmpty();

    // abajo a la derecha con fotos, grande y centrado con el protector en negro
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) clock.getLayoutParams();
    p.gravity = empty ? Gravity.CENTER : Gravity.BOTTOM | Gravity.END;
    p.setMargins(dp(48), dp(32), dp(48), dp(32));
    clock.setLayoutParams(p);
    int align = empty ? Gravity.CENTER_HORIZONTAL : Gravity.END;
    for (TextView t : new TextView[] { time, date, hint }) {
      LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) t.getLayoutParams();
      tp.gravity = align;
      t.setLayoutParams(tp);
      t.setGravity(align);
    }
    time.setTextSize(empty ? 72 : 40);
    date.setTextSize(empty ? 22 : 16);
    hint.setVisibility(empty ? View.VISIBLE : View.GONE);
    // With no photos the clock is always shown, since it is then the only thing on screen.
    clock.setVisibility(empty || Fotos.prefs(this).getBoolean("clock", true)
        ? View.VISIBLE : View.GONE);

    // tick reschedules itself, while advance only starts when there is something to show.
    tick.run();
    if (!empty) advance.run();
  }

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      Date now = new Date();
      time.setText(DateFormat.getTimeFormat(FotosDream.this).format(now));
      String d = new SimpleDateFormat(DateFormat.getBestDateTimePattern(
              Locale.getDefault(), "EEEEdMMMM"), Locale.getDefault()).format(now);
      // The first letter is uppercased because the locale's weekday and month pattern may start in
      // lowercase.
      date.setText(d.isEmpty() ? d
          : d.substring(0, 1).toUpperCase(Locale.getDefault()) + d.substring(1));
      // Cada minuto el reloj se desplaza unos px al azar.
      int limit = dp(16), shift = dp(8);
      // Each axis gets a random offset between -8 dp and +8 dp, so the clock shifts slightly every
      // minute.
      clock.setTranslationX(random.nextInt(limit + 1) - shift);
      clock.setTranslationY(random.nextInt(limit + 1) - shift);
      // The delay is the time left until the next whole minute, so at 45.3 s past the minute it is
      // 14,700 ms and updates land on minute boundaries.
      main.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000);
    }
  };

  private final Runnable advance = new Runnable() {
    @Override
    public void run() {
      if (!running || queue.isEmpty()) return;
      final File f = queue.get(next);
      next++;
      // On wrapping the queue is shuffled again. If the photo just taken lands first, it is
      // swapped to the end so it isn't shown twice in a row.
      if (next >= queue.size()) {
        next = 0;
        Collections.shuffle(queue, random);
        if (queue.size() > 1 && queue.get(0).equals(f)) {
          Collections.swap(queue, 0, queue.size() - 1);
        }
      }
      // The decode runs on the worker, and views are touched only in the block posted to the main
      // thread. That block checks running again because stop may have run in between.
      worker.execute(() -> {
        final Slide s = load(f);
        main.post(() -> {
          if (!running) return;
          // A successful load resets misses and schedules the next change after interval. A failed
          // load tries the next photo after 200 ms until misses reaches the queue size, and after
          // that no further advance is scheduled.
          if (s != null) {
            misses = 0;
            show(s);
            main.postDelayed(advance, interval);
          } else if (++misses < queue.size()) {
            // No se pudo cargar: se prueba la siguiente, hasta dar la vuelta a la cola.
            main.postDelayed(advance, 200);
          }
        });
      });
    }
  };

  /**
   * Carries a decoded photo to the main thread; back is left null when cover is true.
   */
  private static final class Slide {
    Bitmap photo, back;
    boolean cover;
  }

  private Slide load(File f) {
    try {
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(f.getPath(), o);
      if (o.outWidth <= 0 || o.outHeight <= 0) return null;
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = 1;
      // The same power-of-two reduction as Fotos.reduce, measured against the screen: for
      // 4000×3000 on 1920×1080, a size of 2 gives 2000×1500 and 4 would be too small.
      while (o.outWidth / (o2.inSampleSize * 2) >= screenW
          && o.outHeight / (o2.inSampleSize * 2) >= screenH) o2.inSampleSize *= 2;
      Bitmap photo = BitmapFactory.decodeFile(f.getPath(), o2);
      if (photo == null) return null;
      Slide s = new Slide();
      s.photo = photo;
      float pr = photo.getWidth() / (float) photo.getHeight();
      float sr = screenW / (float) screenH;
      // cover is true when the aspect ratio is within 12% of the screen's, and the photo then
      // fills the screen with cropping. A 4:3 photo on 16:9 gives |1.333-1.778|/1.778 = 0.25, so
      // it is fitted over a blurred background instead.
      s.cover = Math.abs(pr - sr) / sr < 0.12f;
      if (!s.cover) {
        // Fondo borroso: se encoge mucho y se vuelve a agrandar.
        int w1 = 24, h1 = Math.max(1, Math.round(w1 / pr));
        // For 4:3 this gives 24×18 and then 240×180. Filtering while enlarging the tiny bitmap
        // produces the blur, and CENTER_CROP stretches it to the screen.
        int w2 = 240, h2 = Math.max(1, Math.round(w2 / pr));
        s.back = Bitmap.createScaledBitmap(
            Bitmap.createScaledBitmap(photo, w1, h1, true), w2, h2, true);
      }
      return s;
    } catch (Exception | OutOfMemoryError e) {
      return null; // se salta
    }
  }

  private void show(Slide s) {
    int prev = current;
    // Alternates between 0 and 1, starting at 0.
    current = current < 0 ? 0 : 1 - current;
    // Captured so the end action can tell whether a later show has already replaced this slide.
    int shown = current;
    FrameLayout slide = slides[current];
    fronts[current].setScaleType(s.cover ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    fronts[current].setImageBitmap(s.photo);
    backs[current].setImageBitmap(s.back);

    // Any fade still running on this slide is cancelled before its alpha is reset.
    slide.animate().cancel();
    slide.setAlpha(0f);
    slide.bringToFront(); // el reloj dibujado debajo de estas capas no se vería
    // The clock is raised after the slide so it stays above both slides.
    clock.bringToFront();
    slide.animate().alpha(1f).setDuration(FADE).withLayer()
        .withEndAction(() -> {
          // Si nadie la ha sustituido, la anterior ya no se ve: se suelta su memoria.
          if (prev >= 0 && current == shown) {
            slides[prev].setAlpha(0f);
            fronts[prev].setImageDrawable(null);
            backs[prev].setImageDrawable(null);
          }
        }).start();

    ImageView front = fronts[current];
    front.animate().cancel();
    front.setScaleX(1f);
    front.setScaleY(1f);
    // The pivot is picked at random within the middle 40% of each axis, so each zoom drifts toward
    // a different point.
    front.setPivotX(getResources().getDisplayMetrics().widthPixels * (0.3f + random.nextFloat() * 0.4f));
    front.setPivotY(getResources().getDisplayMetrics().heightPixels * (0.3f + random.nextFloat() * 0.4f));
    front.animate().scaleX(ZOOM).scaleY(ZOOM)
        .setDuration(interval + FADE + 1500)
        .setInterpolator(new LinearInterpolator()).start();
  }

  private boolean running;

  private void stop() {
    running = false;
    // Drops pending tick and advance posts as well as results already queued from the worker.
    main.removeCallbacksAndMessages(null);
    // shutdownNow interrupts the worker. A load that still finishes posts a block that returns at
    // once because running is false.
    if (worker != null) worker.shutdownNow();
    worker = null;
  }

  @Override
  public void onDreamingStopped() {
    stop();
    super.onDreamingStopped();
  }

  @Override
  public void onDetachedFromWindow() {
    // stop runs from both callbacks. A second call only clears running and the handler again,
    // because worker is already null.
    stop();
    super.onDetachedFromWindow();
  }
}
