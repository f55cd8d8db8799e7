package com.fenlelia.scmiddleware;

import android.content.Context;
import android.util.Log;

import com.fenlelia.cardsystem.CardReader;
import com.fenlelia.cardsystem.CardSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Class for idoss server management used mostly internaly but may be usefull in some advanced cases
 *
 */
public class SCWSSystem {
  static {
    // Every native method below depends on this library, which loads when the class is first used.
    System.loadLibrary("native-lib");
  }

  private static CardSystem cardSystem;

  /**
   * Retrieves the shared CardSystem instance, creating it on first use.
   * @param context Android context
   * @return CardSystem instance
   */
  public static CardSystem getCardSystem(Context context) {
    // Created once, and only the first caller's context is kept. Later contexts are ignored.
    if (cardSystem == null) {
      cardSystem = new CardSystem(context) {
        @Override
        public void notifyStatusChange(CardReader reader) {
          Log.i("idoss","Status change native call");
          // Forwards reader status changes from the Java card layer to native code.
          SCWSSystem.notifyStatusChange(reader);
        }
      };
      // Registers the instance with the native side only when it is created.
      setCardSystem(cardSystem);
    }
    return cardSystem;
  }

  /**
   * Starts idoss SCM server. If a server is already running, its port number is returned
   * instead of starting another one.
   * @param context Android context used to load the tokmgr.bin asset
   * @return port number
   * @throws IOException if the server could not be started
   */
  public static int startServer(Context context) throws IOException {
    // A result of -1 means no server is running yet.
    int startedPort = isServerStarted();
    if (startedPort != -1) {
      return startedPort;
    }

    byte[] tokmgr = null;
    InputStream tokmgrStream = null;

    try {
      ByteArrayOutputStream tokbuffer = new ByteArrayOutputStream();
      tokmgrStream = context.getAssets().open("tokmgr.bin");

      int nRead;
      byte[] data = new byte[16384];

      while ((nRead = tokmgrStream.read(data, 0, data.length)) != -1) {
        tokbuffer.write(data, 0, nRead);
      }

      tokmgr = tokbuffer.toByteArray();
    } catch (IOException e) {
      // A missing asset is not fatal: tokmgr stays null and is passed to the native start as is.
      Log.i("idoss","tokmgr.bin resources not found");
    }
    finally {
      if (tokmgrStream != null) {
        try {
          tokmgrStream.close();
        } catch (IOException e) {

        }
      }
    }

    // Calls the native overload, which returns -1 on failure.
    int port = startServer(tokmgr);
    if (port == -1) {
      throw new IOException("Unable to start SCWS server");
    }

    return port;
  }


  /**
   * Stops SCM server.
   */
  public static native void stopServer();

  /**
   * Restores a cache previously obtained from {@link #extractCache()}.
   * @param cache reloaded cache
   */
  public static native void restoreCache(byte[] cache);

  /**
   * Dumps actual cache in raw format to be able to save for further use
   * @return dumped cache bytes
   */
  public static native byte[] extractCache();

  /**
   * Returns SCM device configuration.
   * @return configuration
   */
  public static native String getConfigDevice();

  /**
   * Creates idoss session
   * @return pointer to the native session object
   */
  public static native long newEnvironment();

  /**
   * Deletes the native environment.
   */
  public static native void deleteEnvironment();

  /**
   * Convert object pointer into String variable to share it from native C++ to Java
   * @param session object pointer
   * @return Converted string
   */
  public static native String getEnvironmentId(long session);

  private static native void setCardSystem(CardSystem instance);
  private static native void notifyStatusChange(CardReader reader);
  private static native int startServer(byte[] tokmgr);
  private static native int isServerStarted();

  static native void notifyWaitDialogClosed(String id);

  /**
   * If size is smaller than the set, toArray allocates a new array. If it is larger, the slot
   * after the last element is set to null.
   */
  static String[]arrayFromSet(int size, Set<String> set) {
    return set.toArray(new String[size]);
  }
}
