/*
 * Empty class serving as the model type argument of AudioSettingsComponentBuilder.
 */
package de.lanteno.mediatool.transcoding;

public class AudioSettingsModel {

}
