/*
 * Opens the default console render endpoint through WASAPI as a shared-mode, event-driven stream
 * in the device mix format. It keeps the audio client, its clock and volume services and an event
 * handle until dispose releases them. start and stop drive the stream, and waitForEvent blocks
 * until the client signals the event.
 */
package de.lanteno.media.player.windows;

import com.google.common.base.Preconditions;

import de.lanteno.base.LifecycleService;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.media.av.pipeline.AudioSink;
import de.lanteno.media.player.windows.win32.coreaudio.AUDCLNT_SHAREMODE;
import de.lanteno.media.player.windows.win32.coreaudio.AUDCLNT_STREAMFLAGS;
import de.lanteno.media.player.windows.win32.coreaudio.EDataFlow;
import de.lanteno.media.player.windows.win32.coreaudio.ERole;
import de.lanteno.media.player.windows.win32.coreaudio.MMDevice;
import de.lanteno.media.player.windows.win32.coreaudio.WASAPI$IAudioClient;
import de.lanteno.media.player.windows.win32.coreaudio.WASAPI$IAudioClock;
import de.lanteno.media.player.windows.win32.coreaudio.WASAPI$ISimpleAudioVolume;
import de.lanteno.media.player.windows.win32.coreaudio.WAVEFORMATEXTENSIBLE;

public class WasapiAudioOutput extends NativeLibraryLoader implements LifecycleService, AudioSink {

  private static final int SHORT_PERIOD = 10000;
  /**
   * Lower bound on the buffer duration and period given to Initialize, in 100-nanosecond units, so
   * 100000 is 10 ms.
   */
  private static final int MIN_PERIOD = 100000;

  private WASAPI$IAudioClient audioClient;
  private WASAPI$IAudioClock audioClock;
  private WASAPI$ISimpleAudioVolume volume;
  private Pointer<?> event;

  WasapiAudioOutput() {
    MMDevice.IMMDeviceEnumerator deviceEnumerator = Objbase.CoCreateInstance(MMDevice.CLSID_MMDeviceEnumerator,
        null, Objbase.CLSCTX_ALL, MMDevice.IID_IMMDeviceEnumerator, MMDevice.IMMDeviceEnumerator.class);
    MMDevice.IMMDevice device = null;
    WAVEFORMATEXTENSIBLE outputFormat = null;
    try {
      device = deviceEnumerator.GetDefaultAudioEndpoint(EDataFlow.eRender,
          ERole.eConsole);
      audioClient = device.Activate(WASAPI$IAudioClient.class,
          Objbase.CLSCTX_ALL, null);

      outputFormat = audioClient.GetMixFormat();

      // Takes the larger value, e.g. a device reporting 30000 (3 ms) still gets 100000.
      long minimumDevicePeriod = Long.max(MIN_PERIOD,
          audioClient.GetMinimumDevicePeriod());

      audioClient.Initialize(AUDCLNT_SHAREMODE.AUDCLNT_SHAREMODE_SHARED,
          AUDCLNT_STREAMFLAGS.AUDCLNT_STREAMFLAGS_EVENTCALLBACK,
          minimumDevicePeriod,
          minimumDevicePeriod,
          outputFormat,
          null);
      audioClock = audioClient.GetService(WASAPI$IAudioClock.class);
      volume = audioClient.GetService(WASAPI$ISimpleAudioVolume.class);

      // Both flags 0 give an auto-reset event that starts unsignalled; the client sets it and
      // waitForEvent waits on it.
      event = Winbase.CreateEvent(null, 0, 0, null);
      Preconditions.checkNotNull(event);
      audioClient.SetEventHandle(event);

    } finally {
      // Runs on success and failure alike: device and enumerator are only needed to activate the
      // client, and COM allocated the mix format, so CoTaskMemFree releases it once Initialize has
      // used it.
      Unknwn.IUnknown.SafeRelease(device);
      Unknwn.IUnknown.SafeRelease(deviceEnumerator);
      if (outputFormat != null) {
        Objbase.CoTaskMemFree(outputFormat.ptr);
      }
    }

  }

  WASAPI$IAudioClient getAudioClient() {
    return audioClient;
  }

  public void start() {
    audioClient.Start();
  }

  public void stop() {
    audioClient.Stop();
  }

  public float getVolume() {
    return volume.GetMasterVolume();
  }

  public void setVolume(float gain) {
    volume.SetMasterVolume(gain);
  }

  public long getFrequency() {
    return audioClock.GetFrequency();
  }

  public long getPosition() {
    return audioClock.GetPosition();
  }

  /**
   * Returns the WaitForSingleObject code, e.g. WAIT_TIMEOUT when timeout milliseconds pass
   * unsignalled.
   */
  public int waitForEvent(int timeout) {
    return Winbase.WaitForSingleObject(event, timeout);
  }

  @Override
  public void resetStream() {
    // Windows Audio specific stream reset code.
    audioClient.Stop();
    // Reset only works on a stopped stream, hence Stop first; it drops pending data and resets the
    // clock position.
    audioClient.Reset();
  }

  @Override
  public void dispose() {
    audioClock = Unknwn.IUnknown.SafeRelease(audioClock);
    volume = Unknwn.IUnknown.SafeRelease(volume);
    audioClient = Unknwn.IUnknown.SafeRelease(audioClient);
    // Nulling event after closing keeps a repeated dispose from closing the handle twice.
    if (event != null) {
      Winbase.CloseHandle(event);
      event = null;
    }
  }
}
