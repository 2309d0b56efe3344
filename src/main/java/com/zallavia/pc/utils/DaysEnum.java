/*
 * Seven weekday constants, ordered Sunday first.
 */
package com.zallavia.pc.utils;

public enum DaysEnum {
  /**
   * Declaration order fixes ordinals: SUNDAY is 0, SATURDAY is 6.
   */
  SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY;
  
}
