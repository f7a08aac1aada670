/*
 * A file-backed string key-value store serialized as flat XML under a root preference element,
 * with writes buffered until commit. Getters lazily load the file once into values; put methods
 * queue strings in pending, and commit merges pending into values, tracks whether anything
 * changed, and rewrites the whole file only when it did. A .bak copy guards interrupted writes:
 * commit keeps or makes a backup before writing and deletes it on success, and load restores it
 * over the main file when present. Subclasses supply only the file name.
 */
package com.nordelor.coolsms.ui.preference;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Xml;

import com.nordelor.coolsms.MmsApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class XmlPrefsFile {

  /**
   * Committed key to value strings as last loaded or merged; pending holds queued writes, where
   * the value "#remove#" deletes the key when applied.
   */
  protected HashMap values = new HashMap();
  protected HashMap pending = new HashMap();
  protected File backupFile;
  protected File file;
  /**
   * dirty is set by applyPending when any key changed; loaded stops repeat loading and is reset to
   * false when reading fails, so the next access retries.
   */
  protected boolean dirty;
  protected boolean loaded;

  public XmlPrefsFile(final Context context) {
    file = getFile(context);
    backupFile = getBackupFile(context);
    // Loads with the given context here, while later reads and commit load through the application
    // object.
    load(context);
  }

  private String getDataDir(final Context context) {
    ApplicationInfo info = null;
    String dataDir = null;

    try {
      info = context.getApplicationContext().getApplicationInfo();
    }
    catch (final Exception e) {
      final String message = e.getMessage();
      if ((message != null) && (message.length() > 160)) {
        e.getMessage().substring(0, 160);
      }

      e.printStackTrace();
    }

    if (info != null) {
      dataDir = info.dataDir;
    }

    // Falls back to a fixed path when the application info could not be read.
    if (info == null) {
      dataDir = "/data/data" + "/" + "com.example.textapp";
    }

    return dataDir;
  }

  protected File getFile(final Context context) {
    final String dataDir = getDataDir(context);
    // Reads and writes go through openFileInput and openFileOutput with only the name, so they
    // resolve to the app's files directory; this full path is used for exists, rename and delete.
    return new File(dataDir + "/files/" + getFileName());
  }

  protected File getBackupFile(final Context context) {
    final String dataDir = getDataDir(context);
    return new File(dataDir + "/files/" + getFileName() + ".bak");
  }

  protected abstract String getFileName();

  /**
   * Null keys or values are ignored; the write is queued and not visible to getters until commit.
   */
  public synchronized void putString(final String key, final String value) {
    if ((key != null) && (value != null)) {
      pending.put(key, value);
    }
  }

  /**
   * Merges pending into values and sets dirty only for real changes. Example: values {a=1},
   * pending {a=1, b=2, c=#remove#} adds b, skips a as unchanged and c as absent, and leaves dirty
   * true.
   */
  private void applyPending() {
    dirty = false;

    final Iterator it = pending.entrySet().iterator();

    while (it.hasNext()) {
      final Map.Entry e = (Map.Entry) it.next();
      final String key = (String) e.getKey();
      final String value = (String) e.getValue();

      if ("#remove#".equals(value)) {
        if (values.containsKey(key) == true) {
          values.remove(key);
        }
        else {
          // Removing an absent key is not a change, so dirty is left as is.
          continue;
        }
      }
      else {
        if (values.containsKey(key) == true) {
          final String cur = (String) values.get(key);
          if ((cur == null) || (cur.equals(value) == false)) {
            values.put(key, value);
          }
          else {
            continue;
          }
        }
        else {
          values.put(key, value);
        }
      }

      dirty = true;
    }

    pending.clear();
  }

  /**
   * Loading first makes pending writes merge onto the file's contents, when it can be read, rather
   * than an empty map; the context argument is used only for writing.
   */
  public synchronized void commit(final Context context) {
    load(MmsApp.getApplication());
    applyPending();

    if (dirty == false) {
      return;
    }

    try {
      // If no backup exists the current file becomes the backup; if one already exists it is kept
      // and the current file is deleted instead, so the backup keeps the older contents.
      if (file.exists() == true) {
        if (backupFile.exists() == false) {
          try {
            file.renameTo(backupFile);
          }
          catch (final Exception rename) {
          }
        }
        else {
          try {
            file.delete();
          }
          catch (final Exception rename) {
          }
        }
      }

      // The document is built in memory first, so a serializer error happens before anything is
      // written.
      final XmlSerializer serializer = Xml.newSerializer();
      final StringWriter writer = new StringWriter();
      serializer.setOutput(writer);

      final Set keys = values.keySet();
      final Iterator it = keys.iterator();

      serializer.startDocument("UTF-8", true);
      serializer.startTag("", "preference");

      while (it.hasNext()) {
        final String key = (String) it.next();
        final String value = (String) values.get(key);

        // Each key is written as an element name holding its value as text, e.g. key font with
        // value 14 becomes an element named font whose text is 14; null values are skipped.
        if (value != null) {
          serializer.startTag("", key);
          serializer.text(value);
          serializer.endTag("", key);
        }
      }

      serializer.endTag("", "preference");
      serializer.endDocument();

      writeFile(file, writer.toString(), context);
    }
    catch (final Exception e) {
      if (file.exists() == true) {
        try {
          file.delete();
        }
        catch (final Exception e2) {
        }
      }

      return;
    }

    // Reached only after a successful write, so the backup is no longer needed.
    try {
      if (backupFile.exists() == true) {
        backupFile.delete();
      }
    }
    catch (final Exception e) {
    }
  }

  /**
   * Reads merged values only; queued puts are not visible until commit.
   */
  public synchronized String getString(final String key, final String def) {
    load(MmsApp.getApplication());

    final String value = (String) values.get(key);
    if (value != null) {
      return value;
    }
    else {
      return def;
    }
  }

  public synchronized boolean getBoolean(final String key, final boolean def) {
    load(MmsApp.getApplication());

    boolean val = def;
    final String sval = (String) values.get(key);
    if (sval != null) {
      try {
        // parseBoolean is true only for "true" ignoring case, so any other stored text yields
        // false, not the default.
        val = Boolean.parseBoolean(sval);
      }
      catch (final Exception e) {
      }
    }

    return val;
  }

  public synchronized void putBoolean(final String key, final boolean value) {
    if (key != null) {
      pending.put(key, String.valueOf(value));
    }
  }

  public synchronized int getInt(final String key, final int def) {
    load(MmsApp.getApplication());

    int ival = def;
    final String sval = (String) values.get(key);
    if (sval != null) {
      try {
        // Unparsable text falls back to def, e.g. "12a" returns def.
        ival = Integer.parseInt(sval);
      }
      catch (final Exception e) {
      }
    }

    return ival;
  }

  public synchronized void putInt(final String key, final int value) {
    if (key != null) {
      pending.put(key, String.valueOf(value));
    }
  }

  public synchronized String getStringOrDefault(final String key, final String def) {
    load(MmsApp.getApplication());

    final String value = (String) values.get(key);
    if (value != null) {
      return value;
    }
    else {
      return def;
    }
  }

  public synchronized void putStringNonNull(final String key, final String value) {
    if ((key != null) && (value != null)) {
      pending.put(key, value);
    }
  }

  /**
   * Opens by bare file name in the context's private files area; a missing file reaches load as
   * FileNotFoundException.
   */
  protected FileInputStream openInput(final Context context) throws IOException, Exception {
    FileInputStream stream = null;

    try {
      stream = context.openFileInput(file.getName());
    }
    catch (final FileNotFoundException e) {
      throw e;
    }
    catch (final Exception e) {
      throw e;
    }

    return stream;
  }

  /**
   * loaded is set before reading and reset on any failure, so a missing or broken file is retried
   * on each later access.
   */
  protected void load(final Context context) {
    if (loaded == true) {
      return;
    }

    loaded = true;

    // A leftover backup means the last commit did not finish, so it replaces the main file before
    // reading.
    if (backupFile.exists() == true) {
      try {
        file.delete();
      }
      catch (final Exception e) {
      }

      try {
        backupFile.renameTo(file);
      }
      catch (final Exception e) {
      }
    }

    FileInputStream stream = null;

    try {
      stream = openInput(context);

      final XmlPullParser parser = Xml.newPullParser();

      parser.setInput(stream, "UTF-8");

      int event = parser.getEventType();

      while (event != XmlPullParser.END_DOCUMENT) {
        switch (event) {
          case XmlPullParser.START_TAG: {
            final String name = parser.getName();
            // Every element other than the root becomes a key with its text as value; nextText
            // moves the parser to the end tag, and a later same-named element overwrites the
            // earlier one.
            if ((name != null) && (name.equals("preference") == false)) {
              final String text = parser.nextText();
              values.put(name, text);
            }
          }
            break;
        }

        event = parser.next();
      }
    }
    catch (final FileNotFoundException e) {
      // Leaving loaded false makes the next getter or commit try again; values already parsed stay
      // in the map.
      loaded = false;
    }
    catch (final Exception e) {
      loaded = false;
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (final IOException e) {
        }
      }
    }
  }

  protected void writeFile(final File file, final String content, final Context context) throws FileNotFoundException,
      IOException {
    FileOutputStream stream = null;
    OutputStreamWriter writer = null;

    try {
      // MODE_PRIVATE truncates and rewrites the file; the writer uses the platform default
      // charset, which on Android is UTF-8, matching the declared encoding.
      stream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
      writer = new OutputStreamWriter(stream);

      writer.write(content);
    }
    catch (final FileNotFoundException e) {
      throw e;
    }
    catch (final IOException e) {
      throw e;
    }
    finally {
      // The writer is closed first so its buffered text is flushed to the stream before the stream
      // is closed.
      if (writer != null) {
        try {
          writer.close();
        }
        catch (final Exception e) {
        }
      }

      if (stream != null) {
        try {
          stream.close();
        }
        catch (final Exception e) {
        }
      }
    }
  }
}
