// Stand-in for Mob APM's MobInstrumented (marker for performance monitoring, not rebuilt): has no
// effect.
package com.mob.mobapm.instrumentation;

public @interface MobInstrumented {
}
