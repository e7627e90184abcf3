package de.lanteno.inject;

import java.lang.reflect.Member;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A constructor, field or method together with the injection points it needs.
 */
class Injectee {

    private final Member member;
    private final Set<InjectionPoint> injectionPoints;

    Injectee(Member member, InjectionPoint injectionPoint) {
        this(member, Collections.singleton(injectionPoint));
    }

    Injectee(Member member, Set<InjectionPoint> injectionPoints) {
        this.member = member;
        this.injectionPoints = new LinkedHashSet<>(injectionPoints);
    }

    Member getMember() {
        return member;
    }

    Set<InjectionPoint> getInjectionPoints() {
        return injectionPoints;
    }
}
