/*
 * Two constants, MAIN and SLIDER, with no fields or behaviour.
 */
package de.lanteno.mediatool.onboarding;

enum OnboardingMode {
    MAIN, SLIDER
}
