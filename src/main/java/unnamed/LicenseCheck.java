/*
 * Builds a status string from the resource "/w.w" when constructed, and on each checkLicense call
 * starts a SaveThread worker and blocks until that worker reports a result. The constructor turns
 * three ints from "/w.w" into status, or sets fileKey and status to "NOFILE" when no result comes
 * back. checkLicense first sets the shared fields the worker is handed, reads portText from "/u.u"
 * if that resource opens, then polls state until setState stores a non-negative value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LicenseCheck {

   private String serial = String.valueOf(106613880);
   private String fileKey;
   String status;
   private byte state;
   static byte lastByte;
   String portText;
   String dictate;
   String byteText;

   public LicenseCheck(GameMIDlet midlet) {
      this.fileKey = null;
      this.status = null;
      // Negative means no result yet, because checkLicense keeps waiting while state is below
      // zero.
      this.state = -127;
      String key;
      if((key = this.readKeyFile()) != null) {
         this.status = key;
      }
      else {
         this.fileKey = "NOFILE";
         this.status = "NOFILE";
      }
   }

   private String readKeyFile() {
      String result = null;
      InputStream stream = GameCanvas.openResource(this.getClass(), "/w.w");
      DataInputStream in = new DataInputStream(stream);
      // If the resource cannot be opened, result stays null and the constructor falls back to
      // "NOFILE".
      if(stream != null) {
         try {
            try {
               String key = String.valueOf(in.readInt());
               this.fileKey = key;
               int first = in.readInt();
               int second = in.readInt();
               // For example, ints 5, 7 and 9 give "G5W7PS9".
               result = (new StringBuffer()).append("G").append(key).append("W").append(first).append("PS").append(second).toString();
            } catch (IOException e) {
               e.printStackTrace();
            }
         } finally {
            try {
               in.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      return result;
   }

   public final byte checkLicense(byte code, byte last) {
      this.portText = this.serial;
      this.dictate = "YX";
      this.byteText = String.valueOf(code);
      LicenseCheck.lastByte = last;
      // This resets any result left by an earlier call, so the loop below waits for the new worker
      // instead of returning at once.
      this.state = -127;
      InputStream stream = GameCanvas.openResource(this.getClass(), "/u.u");
      DataInputStream in = new DataInputStream(stream);
      if(stream != null) {
         try {
            try {
               // On an IOException, portText keeps the serial value assigned above.
               this.portText = String.valueOf(in.readInt());
               System.out.println(new StringBuffer().append("strDictate==").append(this.dictate).toString());
               System.out.println(new StringBuffer().append("strPort==").append(this.portText).toString());
            } catch (IOException e) {
               e.printStackTrace();
            }
         } finally {
            try {
               in.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      SaveThread worker;
      (worker = new SaveThread(this)).start();

      // wait until the worker thread has set a result
      while(this.getState() < 0) {
         try {
            Thread.sleep(20L);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return this.getState();
   }

   private synchronized byte getState() {
      return this.state;
   }

   final synchronized void setState(byte value) {
      this.state = value;
   }
}
