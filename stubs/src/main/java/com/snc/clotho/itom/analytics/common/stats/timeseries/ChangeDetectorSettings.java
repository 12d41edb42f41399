// Stand-in for the analytics library's change detection settings
// (com.snc.clotho.itom.analytics.common.stats.timeseries.ChangeDetectorSettings): immutable, built by the nested Builder.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class ChangeDetectorSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentMap<ChangeDetectorSettings, ChangeDetectorSettings> UNIQUE = new ConcurrentHashMap<>();

    // |z| of a point against the current level that starts a possible change
    final double fTriggerThreshold;
    // |y - newLevel| / sqrt(R) at or below which a point counts as calm
    final double fCalmThreshold;
    // calm points needed to confirm a change
    final int fCalmCount;

    private ChangeDetectorSettings(Builder b) {
        fTriggerThreshold = b.fTriggerThreshold;
        fCalmThreshold = b.fCalmThreshold;
        fCalmCount = b.fCalmCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangeDetectorSettings)) return false;
        ChangeDetectorSettings s = (ChangeDetectorSettings) o;
        return Double.compare(fTriggerThreshold, s.fTriggerThreshold) == 0
                && Double.compare(fCalmThreshold, s.fCalmThreshold) == 0
                && fCalmCount == s.fCalmCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fTriggerThreshold, fCalmThreshold, fCalmCount);
    }

    @Override
    public String toString() {
        return "ChangeDetectorSettings{triggerThreshold=" + fTriggerThreshold + ", calmThreshold=" + fCalmThreshold
                + ", calmCount=" + fCalmCount + "}";
    }

    public static class Builder {

        private double fTriggerThreshold = 4.0;
        private double fCalmThreshold = 2.0;
        private int fCalmCount = 5;

        public Builder setTriggerThreshold(double v) {
            fTriggerThreshold = v;
            return this;
        }

        public Builder setCalmThreshold(double v) {
            fCalmThreshold = v;
            return this;
        }

        public Builder setCalmCount(int v) {
            fCalmCount = v;
            return this;
        }

        public ChangeDetectorSettings build() {
            return getUnique(new ChangeDetectorSettings(this));
        }

        // canonical instance equal to the argument
        public static ChangeDetectorSettings getUnique(ChangeDetectorSettings settings) {
            if (settings == null) return null;
            ChangeDetectorSettings prev = UNIQUE.putIfAbsent(settings, settings);
            return prev != null ? prev : settings;
        }
    }
}
