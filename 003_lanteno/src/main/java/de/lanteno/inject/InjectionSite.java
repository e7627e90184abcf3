package de.lanteno.inject;

import com.google.common.base.Preconditions;

import java.lang.reflect.Member;
import java.util.Collections;
import java.util.Set;

/**
 * A site where injections are required (field, method, constructor)
 */
class InjectionSite {

  private final Member member;

  private final Set<InjectionPoint> injectionPoints;

  /**
   * Creates a new injection site
   *
   * @param member the member (field, method or constructor)
   * @param injectionPoint a single injection point
   */
  InjectionSite(Member member, InjectionPoint injectionPoint) {
    // The set is never empty here, so field sites always hold exactly one point;
    // BindingProvider.injectFields relies on that when it reads element 0.
    Preconditions.checkNotNull(member);
    Preconditions.checkNotNull(injectionPoint);
    this.member = member;
    this.injectionPoints = Collections.singleton(injectionPoint);
  }

  /**
   * Creates a new injection site
   *
   * @param member the member (field, method or constructor)
   * @param injectionPoints multiple injection points
   */
  InjectionSite(Member member, Set<InjectionPoint> injectionPoints) {
    Preconditions.checkNotNull(member);
    Preconditions.checkNotNull(injectionPoints);
    this.member = member;
    // The caller's set is stored as is, not copied. Its iteration order becomes the argument
    // order, and an empty set means a no-argument constructor or method.
    this.injectionPoints = injectionPoints;
  }

  /**
   * Get the member (field, method or constructor)
   *
   * @return the injected member
   */
  Member getMember() {
    return member;
  }

  /**
   * Get the injection points
   *
   * @return the injection points
   */
  Set<InjectionPoint> getInjectionPoints() {
    return injectionPoints;
  }
}
