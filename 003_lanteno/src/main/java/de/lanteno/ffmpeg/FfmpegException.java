/*
 * Unchecked exception for failed ffmpeg calls, whose message can be built from a native error
 * code. errorMessage asks av_strerror to fill a zeroed 100-byte native buffer and reads at most
 * 100 bytes back, falling back to Unknown Error when the lookup fails. checkError throws only for
 * negative result codes and lets zero and positive results pass.
 */
package de.lanteno.ffmpeg;

import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class FfmpegException extends RuntimeException {

   public FfmpegException(){
      super();
   }

   public FfmpegException(int errorCode){
      this(errorMessage(errorCode));
   }

   public FfmpegException(String message){
      super(message);
   }

   public static String errorMessage(int errorCode) {
      final int bufferSize = 100;
      Pointer bufferPointer = STDLib.calloc(bufferSize, 1L).asPointer(Byte.class);
      String errorMessage;
      int resultCode = AVUtilLib.av_strerror(errorCode, bufferPointer, bufferSize);
      if (resultCode < 0) {
         errorMessage = "Unknown Error";
      } else {
         int strLen = (int) Math.min(bufferSize, STDLib.strnlen(bufferPointer, 100L));
         errorMessage = bufferPointer.toString(strLen);
      }
      return "FFMpeg error code " + errorCode + ": " + errorMessage;
   }

   public static void checkError(int resultCode) {
      if (resultCode < 0) {
         String errorMessage = errorMessage(resultCode);
         throw new FfmpegException(errorMessage);
      }
   }
}
