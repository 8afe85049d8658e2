/*
 * Runs the parse-detail aspect's before-advice for the join point, then returns a new
 * StringBuilder seeded with the value.
 */
package aspect;

import com.googlecode.mp4parser.RequiresParseDetailAspect;

import org.aspectj.lang.JoinPoint;

public final class AspectStringBuilder {
    public static StringBuilder createTrackedBuilder(JoinPoint joinPoint, String value) {
        RequiresParseDetailAspect.aspectOf().before(joinPoint);
        return new StringBuilder(value);
    }
}
