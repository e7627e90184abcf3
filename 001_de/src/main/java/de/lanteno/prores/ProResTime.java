package de.lanteno.prores;

import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.Include;

@Include(value = "ProResTime.h")
public class ProResTime extends ProResLibrary {

    /**
     * Each constant is fetched once from the native globals at class load. PRTime compares against
     * these exact instances by identity, so they must never be freed or replaced.
     */
    public final static ProResTime$PRTime invalidTime = kPRTimeInvalid();
    public final static ProResTime$PRTime indefiniteTime = kPRTimeIndefinite();
    public final static ProResTime$PRTime positiveInfinityTime = kPRTimePositiveInfinity();
    public final static ProResTime$PRTime negativeInfinityTime = kPRTimeNegativeInfinity();
    public final static ProResTime$PRTime zeroTime = kPRTimeZero();

    @NativeConstant
    private native static ProResTime$PRTime kPRTimeInvalid();
    @NativeConstant
    private native static ProResTime$PRTime kPRTimeIndefinite();
    @NativeConstant
    private native static ProResTime$PRTime kPRTimePositiveInfinity();
    @NativeConstant
    private native static ProResTime$PRTime kPRTimeNegativeInfinity();
    @NativeConstant
    private native static ProResTime$PRTime kPRTimeZero();

    public native static ProResTime$PRTime PRTimeAdd(ProResTime$PRTime a, ProResTime$PRTime b);

}
