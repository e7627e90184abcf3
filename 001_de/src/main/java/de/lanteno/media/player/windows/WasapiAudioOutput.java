package de.lanteno.media.player.windows;

import com.google.common.base.Preconditions;

import de.lanteno.base.Disposable;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Unknwn;
import de.lanteno.jni.win32.Winbase;
import de.lanteno.jni.win32.coreaudio.AUDCLNT_SHAREMODE;
import de.lanteno.jni.win32.coreaudio.AUDCLNT_STREAMFLAGS;
import de.lanteno.jni.win32.coreaudio.EDataFlow;
import de.lanteno.jni.win32.coreaudio.ERole;
import de.lanteno.jni.win32.coreaudio.MMDevice;
import de.lanteno.jni.win32.coreaudio.WASAPI;
import de.lanteno.jni.win32.coreaudio.WAVEFORMATEXTENSIBLE;
import de.lanteno.media.av.pipeline.Resettable;

/**
 * Shared-mode, event-driven WASAPI output on the default console render endpoint.
 */
public class WasapiAudioOutput implements Disposable, Resettable {

  /**
   * REFERENCE_TIME units of 100 ns: 10000 is 1 ms, so BUFFER_PERIOD is 10 ms.
   */
  private static final int SHORT_PERIOD = 10000;
  private static final int BUFFER_PERIOD = SHORT_PERIOD * 10;

  private WASAPI.IAudioClient audioClient;
  private WASAPI.IAudioClock audioClock;
  private WASAPI.ISimpleAudioVolume volumeControl;
  private Pointer<?> eventHandle;

  WasapiAudioOutput() {
    MMDevice.IMMDeviceEnumerator deviceEnumerator = Objbase.createInstance(MMDevice.MMDeviceEnumeratorClsid, null,
      Objbase.clsctxAll, MMDevice.MMDeviceEnumeratorIid, MMDevice.IMMDeviceEnumerator.class);
    MMDevice.IMMDevice device = null;
    WAVEFORMATEXTENSIBLE mixFormat = null;
    try {
      // get the default render endpoint
      device = deviceEnumerator.GetDefaultAudioEndpoint(EDataFlow.eRender, ERole.eConsole);

      // get the AudioClient and its mix WAVEFORMATEX
      audioClient = device.Activate(WASAPI.IAudioClient.class, Objbase.clsctxAll, null);

      mixFormat = audioClient.GetMixFormat();

      // initialize in event mode with the mix format
      // buffer duration and period are at least BUFFER_PERIOD
      long devicePeriod = Long.max(BUFFER_PERIOD, audioClient.GetMinimumDevicePeriod());
      audioClient.Initialize(AUDCLNT_SHAREMODE.AUDCLNT_SHAREMODE_SHARED, AUDCLNT_STREAMFLAGS.AUDCLNT_STREAMFLAGS_EVENTCALLBACK, devicePeriod, devicePeriod, mixFormat, null);

      // get the clock and volume control from the audio client
      audioClock = audioClient.GetService(WASAPI.IAudioClock.class);

      volumeControl = audioClient.GetService(WASAPI.ISimpleAudioVolume.class);

      // create the event handle and register it
      eventHandle = Winbase.CreateEvent(null, 0, 0, null);
      Preconditions.checkNotNull(eventHandle);

      audioClient.SetEventHandle(eventHandle);
    } finally {
      // The device and enumerator are only needed during setup and are released on success and
      // failure alike.
      Unknwn.IUnknown.SafeRelease(device);
      Unknwn.IUnknown.SafeRelease(deviceEnumerator);
      if (mixFormat != null) {
        // GetMixFormat allocates with the COM task allocator; the format is freed once Initialize
        // has used it.
        Objbase.CoTaskMemFree(mixFormat.ptr);
      }
    }
  }

  WASAPI.IAudioClient getAudioClient() {
    return audioClient;
  }

  ///////////////////////////////////////////////////////////////////
  // starts the audio client playing
  public void start() {
    audioClient.Start();
  }

  ///////////////////////////////////////////////////////////////////
  // stops the audio client playing
  public void stop() {
    audioClient.Stop();
  }

  ///////////////////////////////////////////////////////////////////
  // gets the current level from the volume control
  public float getVolume() {
    return volumeControl.GetMasterVolume();
  }

  ///////////////////////////////////////////////////////////////////
  // sets the current level in the volume control
  public void setVolume(float newVolume) {
    volumeControl.SetMasterVolume(newVolume);
  }

  ///////////////////////////////////////////////////////////////////
  // gets the clock frequency from the audio clock
  public long getClockFrequency() {
    return audioClock.GetFrequency();
  }

  ///////////////////////////////////////////////////////////////////
  // gets the clock position from the audio clock
  public long getPosition() {
    return audioClock.GetPosition();
  }

  ///////////////////////////////////////////////////////////////////
  // returns a signaled result if the audio client has requested
  // more data
  public int waitForEvent(int timeout) {
    // Timeout is in milliseconds; returns the raw wait result code.
    return Winbase.WaitForSingleObject(eventHandle, timeout);
  }

  ///////////////////////////////////////////////////////////////////
  // flushes all the data from the audio client buffer
  @Override
  public void reset() {
    // IAudioClient::Reset fails on a running stream, so it is stopped first.
    audioClient.Stop();
    audioClient.Reset();
  }

  ///////////////////////////////////////////////////////////////////
  // releases the audio client, its services and the event handle
  @Override
  public void dispose() {
    audioClock = Unknwn.IUnknown.SafeRelease(audioClock);
    volumeControl = Unknwn.IUnknown.SafeRelease(volumeControl);
    audioClient = Unknwn.IUnknown.SafeRelease(audioClient);
    if (eventHandle != null) {
      Winbase.CloseHandle(eventHandle);
      // Nulled so a second dispose does not close the handle again.
      eventHandle = null;
    }
  }
}
