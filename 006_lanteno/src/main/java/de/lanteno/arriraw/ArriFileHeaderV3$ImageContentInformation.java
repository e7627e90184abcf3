package de.lanteno.arriraw;

import com.google.common.base.Preconditions;

import de.lanteno.jni.Struct;

public class ArriFileHeaderV3$ImageContentInformation extends Struct<ArriFileHeaderV3$ImageContentInformation> {
  ArriFileHeaderV3$ImageContentInformation(long peer) {
    super(peer);
  }

  public float PixelAspectRatio() {
    return PixelAspectRatio(peer);
  }

  public de.lanteno.math.IntRational PixelAspectRatioAsRational() {
    final float pixelAspect = PixelAspectRatio();
    
    // Negative or NaN input throws IllegalArgumentException.
    Preconditions.checkArgument(pixelAspect >= 0);

    /* phi = [0, a_1, a_2, a_3, ...]
    h_-2 = 0, k_-2 = 1;
    h_-1 = 1, k_-1 = 0;
    h_i = a_i * h_(i-1) + h_(i-2);
    k_i = a_i * k(i-1) + k_(i-2);*/
    double d = pixelAspect;
    // These start values are the h_-1/k_-1 and h_-2/k_-2 seeds of the continued fraction.
    double h_i = 1, k_i = 0;
    double h_im1 = 0, k_im1 = 1;
    double h_ip1, k_ip1;
    do {
      double a_i = Math.floor(d);
      h_ip1 = (int) (a_i * h_i + h_im1);
      k_ip1 = (int) (a_i * k_i + k_im1);
      h_im1 = h_i;
      k_im1 = k_i;
      h_i = h_ip1;
      k_i = k_ip1;
      d = 1. / (d - a_i); // 1. / (phi - floor(phi))
    } while (Math.abs(pixelAspect - (h_i / k_i)) > 0.000001 * pixelAspect);
    
    return de.lanteno.math.IntRational.of((int) h_i, (int) k_i);
  }

  private native static float PixelAspectRatio(long peer);

  public de.lanteno.arriraw.header.ColorOrder ColorOrder() {
    return de.lanteno.arriraw.header.ColorOrder.fromCode(ColorOrder(peer));
  }

  private native static int ColorOrder(long peer);
}
