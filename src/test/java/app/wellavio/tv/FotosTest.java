/*
 * Robolectric tests for the photo store served under the FOTOS authority and for the dream that
 * shows its photos. Tests write images into entrada through the provider, then call tidy to import
 * them into the fotos folder under the app's external files. Thumbnails go into mini. The tests
 * then query, update or delete through host commands or the ContentResolver directly. Every line
 * the host prints lands in out, and the helpers last, tidy and shows parse the most recent reply.
 * Images are built per test in a TemporaryFolder rule.
 */
package app.wellavio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import app.wellavio.tv.host.Host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FotosTest {
  /**
   * Base URI. The tests use entrada/<name> for uploads, <name> for one photo, and ajustes for
   * settings.
   */
  private static final String FOTOS = "content://app.wellavio.tv.fotos";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final List<String> out = new ArrayList<>();
  private Host host;
  private ContentResolver resolver;
  private File dir;

  @Before
  public void start() {
    host = Host.start(out::add);
    resolver = host.activity.getContentResolver();
    // Folder the assertions inspect: imported photos sit here, with entrada and mini as
    // subfolders.
    dir = new File(host.activity.getExternalFilesDir(null), "fotos");
  }

  /** A w×h image of one colour in the given format, in the test's folder. */
  /** A w×h image in the given format, for the photo jobs of this class and of AdbPluginTest. */
  static File image(TemporaryFolder folder, String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
    File f = folder.newFile(name);
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // The colour is derived from the size, so images of different dimensions also differ in
    // content. For 640x360, red is 640 % 256 = 128 and green is 360 % 256 = 104.
    b.eraseColor(Color.rgb(w % 256, h % 256, 90));
    try (FileOutputStream os = new FileOutputStream(f)) {
      // Quality 90 matters for JPEG. PNG is lossless and ignores it.
      b.compress(format, 90, os);
    }
    return f;
  }

  private String last() {
    // Most recent output line. It throws IndexOutOfBoundsException if nothing has been printed
    // yet.
    return out.get(out.size() - 1);
  }

  private void upload(String name, File f) throws Exception {
    // The name in the URI decides the target in entrada, not the local file's own name, so an
    // empty bad.jpg can be uploaded under any name.
    host.line("content write " + FOTOS + "/entrada/" + name + " " + f);
  }

  private JSONObject tidy() throws Exception {
    host.line("content call " + FOTOS + " tidy");
    // The reply is "result " followed by JSON. Stripping the prefix leaves the counts added,
    // failed, full and count.
    return new JSONObject(last().substring("result ".length()));
  }

  private static String size(File f) {
    BitmapFactory.Options o = new BitmapFactory.Options();
    // Only the header is read, so the result is the stored width x height without decoding pixels.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(f.getPath(), o);
    return o.outWidth + "x" + o.outHeight;
  }

  @Test
  public void openFileWritesOnlyNewImagesIntoEntrada() throws Exception {
    File a = image(folder, "a.jpg", 64, 36, Bitmap.CompressFormat.JPEG);
    upload("a.jpg", a);
    assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(dir, "entrada/a.jpg").toPath()));
    // Each rejected target throws FileNotFoundException: a name with an extra dot, a gif, an
    // encoded .. path, the root level and mini. Opening entrada/a.jpg for reading fails the same
    // way.
    for (String bad : new String[] { "entrada/x.y.jpg", "entrada/a.gif", "entrada/..%2Fa.jpg", "a.jpg", "mini/a.jpg" }) {
      try {
        resolver.openFileDescriptor(Uri.parse(FOTOS + "/" + bad), "w").close();
        fail(bad);
      } catch (FileNotFoundException expected) {
      }
    }
    try {
      resolver.openFileDescriptor(Uri.parse(FOTOS + "/entrada/a.jpg"), "r").close();
      fail("read");
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void tidyImportsUploadsReducedAndUprightWithThumbnails() throws Exception {
    // 640x360 already fits and needs no turning, so its import is expected to be a byte-for-byte
    // copy.
    File a = image(folder, "a.jpg", 640, 360, Bitmap.CompressFormat.JPEG);
    File rot = image(folder, "rot.jpg", 200, 100, Bitmap.CompressFormat.JPEG);
    // Tagged rotate 90, the stored 200x100 pixels display as 100x200, which is the size the
    // imported file must have.
    ExifInterface exif = new ExifInterface(rot.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    upload("a.jpg", a);
    upload("rot.jpg", rot);
    // 3840x1080 is expected at half size, 1920x540, and renamed big.jpg. The expected sizes fit
    // photos inside 1920x1080.
    upload("big.png", image(folder, "big.png", 3840, 1080, Bitmap.CompressFormat.PNG));
    // The empty bad.jpg cannot decode, and notes.txt is written straight into entrada. These make
    // the two failures, and entrada still ends empty.
    upload("bad.jpg", folder.newFile("bad.jpg"));
    Files.write(new File(dir, "entrada/notes.txt").toPath(), new byte[] { 1 });
    JSONObject r = tidy();
    assertEquals(3, r.getInt("added"));
    assertEquals(2, r.getInt("failed"));
    assertEquals(0, r.getInt("full"));
    assertEquals(3, r.getInt("count"));
    assertEquals(0, new File(dir, "entrada").list().length);
    assertArrayEquals("fits and is upright: copied", Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(dir, "a.jpg").toPath()));
    assertEquals("100x200", size(new File(dir, "rot.jpg")));
    assertEquals("1920x540", size(new File(dir, "big.jpg")));
    // Thumbnails fit a 192x108 box: 640x360 scales by 0.3 to 192x108, and the upright 100x200
    // scales by 0.54 to 54x108.
    assertEquals("192x108", size(new File(dir, "mini/a.jpg")));
    assertEquals("54x108", size(new File(dir, "mini/rot.jpg")));

    // Uploading a.jpg again while a.jpg exists imports it as a-2.jpg, so count rises to 4.
    upload("a.jpg", a);
    r = tidy();
    assertEquals(1, r.getInt("added"));
    assertEquals(4, r.getInt("count"));
    assertTrue("nothing is overwritten", new File(dir, "a-2.jpg").isFile());
  }

  @Test
  public void tidyNeedsSecureSettingsStopsAtMaxAndDropsStrayThumbnails() throws Exception {
    // Called on the resolver directly, tidy throws SecurityException, while the tidy helper's
    // content command succeeds in these tests without a grant command.
    try {
      resolver.call(Uri.parse(FOTOS), "tidy", null, null);
      fail("called without WRITE_SECURE_SETTINGS");
    } catch (SecurityException expected) {
    }
    dir.mkdirs();
    // Fotos.MAX empty photos leave no room. The upload counts under full rather than added, and is
    // still cleared from entrada.
    for (int i = 0; i < Fotos.MAX; i++) new File(dir, "p" + i + ".jpg").createNewFile();
    new File(dir, "mini").mkdirs();
    // A thumbnail with no photo of the same name is removed by tidy.
    new File(dir, "mini/gone.jpg").createNewFile();
    upload("a.jpg", image(folder, "a.jpg", 64, 36, Bitmap.CompressFormat.JPEG));
    JSONObject r = tidy();
    assertEquals(0, r.getInt("added"));
    assertEquals(1, r.getInt("full"));
    assertEquals(Fotos.MAX, r.getInt("count"));
    assertFalse(new File(dir, "entrada/a.jpg").exists());
    assertFalse(new File(dir, "mini/gone.jpg").exists());
  }

  @Test
  public void queryListsPhotosWithThumbnailsAndTheSettings() throws Exception {
    upload("a.jpg", image(folder, "a.jpg", 640, 360, Bitmap.CompressFormat.JPEG));
    tidy();
    // The root query gives one row per photo: name, file length, and the thumbnail as base64. The
    // 640x360 photo's thumbnail decodes 192 wide.
    try (Cursor c = resolver.query(Uri.parse(FOTOS), null, null, null, null)) {
      assertTrue(c.moveToNext());
      assertEquals("a.jpg", c.getString(c.getColumnIndex("name")));
      assertEquals(new File(dir, "a.jpg").length(), c.getLong(c.getColumnIndex("size")));
      byte[] mini = Base64.decode(c.getString(c.getColumnIndex("mini")), Base64.DEFAULT);
      Bitmap b = BitmapFactory.decodeByteArray(mini, 0, mini.length);
      assertEquals(192, b.getWidth());
      assertFalse(c.moveToNext());
    }
    // The row line is second to last, since another line follows it. Values come back as strings
    // holding the defaults.
    host.line("content query " + FOTOS + "/ajustes");
    assertEquals("row {\"interval\":\"30\",\"clock\":\"1\",\"max\":\"100\"}", out.get(out.size() - 2));
  }

  @Test
  public void updateClampsTheIntervalAndSetsTheClock() throws Exception {
    Uri ajustes = Uri.parse(FOTOS + "/ajustes");
    // An interval of 2 is raised to 5 and 7200 is lowered to 3600. Clock 0 is stored as false, and
    // both keys count as one updated row.
    host.line("content update " + ajustes + " {\"interval\":2,\"clock\":0}");
    assertEquals("updated 1", last());
    assertEquals(5, Fotos.prefs(host.activity).getInt("interval", 0));
    assertFalse(Fotos.prefs(host.activity).getBoolean("clock", true));
    ContentValues v = new ContentValues();
    v.put("interval", 7200);
    assertEquals(1, resolver.update(ajustes, v, null, null));
    assertEquals(3600, Fotos.prefs(host.activity).getInt("interval", 0));
    // Update on the root URI instead of ajustes changes nothing and returns 0.
    assertEquals(0, resolver.update(Uri.parse(FOTOS), v, null, null));
  }

  @Test
  public void deleteRemovesOnePhotoWithItsThumbnailOrAll() throws Exception {
    for (String n : new String[] { "a", "b", "c" }) upload(n + ".jpg", image(folder, n + ".jpg", 64, 36, Bitmap.CompressFormat.JPEG));
    tidy();
    // Deleting b.jpg removes the photo and its thumbnail. A second delete finds nothing, and
    // deleting the root removes the remaining two.
    host.line("content delete " + FOTOS + "/b.jpg");
    assertEquals("deleted 1", last());
    assertFalse(new File(dir, "b.jpg").exists());
    assertFalse(new File(dir, "mini/b.jpg").exists());
    host.line("content delete " + FOTOS + "/b.jpg");
    assertEquals("deleted 0", last());
    host.line("content delete " + FOTOS);
    assertEquals("deleted 2", last());
    assertEquals(0, Fotos.photos(host.activity).size());
  }

  private JSONObject shows() throws Exception {
    // The reply is "shows " followed by JSON listing the texts and images on screen.
    host.line("dream show");
    return new JSONObject(last().substring("shows ".length()));
  }

  @Test
  public void dreamShowsThePhotosInTurnWithTheClockAndStopsCleanly() throws Exception {
    upload("a.jpg", image(folder, "a.jpg", 640, 360, Bitmap.CompressFormat.JPEG));
    upload("b.jpg", image(folder, "b.jpg", 400, 300, Bitmap.CompressFormat.JPEG));
    host.line("content update " + FOTOS + "/ajustes {\"interval\":5}");
    tidy();
    host.line("dream start");
    List<String> seen = new ArrayList<>();
    // Waits of 3 then 2 make each loop one interval of 5, so every snapshot falls inside a new
    // interval. With two photos the sequence goes first, second, first. images[1] holds the
    // photo's size, and index 0 is not checked.
    for (int i = 0; i < 3; i++) {
      host.line("dream wait 3");
      JSONObject s = shows();
      assertEquals("time and date", 2, s.getJSONArray("texts").length());
      String photo = s.getJSONArray("images").getString(1);
      assertTrue(photo, photo.equals("640x360") || photo.equals("400x300"));
      seen.add(photo);
      host.line("dream wait 2");
    }
    assertEquals("the next photo each interval", seen.get(0), seen.get(2));
    assertFalse(seen.get(0).equals(seen.get(1)));
    host.line("dream stop");
    assertEquals("stopped", last());
    // With no task left on the main looper, stop also cancelled the slideshow's scheduled change.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

    // With the clock setting off, the dream shows no texts.
    host.line("content update " + FOTOS + "/ajustes {\"clock\":0}");
    host.line("dream start");
    host.line("dream wait 3");
    assertEquals(0, shows().getJSONArray("texts").length());
    host.line("dream stop");

    // With every photo deleted, the dream shows no image and three texts: the two clock texts plus
    // a hint.
    host.line("content delete " + FOTOS);
    host.line("dream start");
    JSONObject s = shows();
    assertEquals(0, s.getJSONArray("images").length());
    assertEquals("clock only, with the hint", 3, s.getJSONArray("texts").length());
    host.line("dream stop");
  }
}
