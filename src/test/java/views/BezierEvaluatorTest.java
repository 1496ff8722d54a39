/*
 * Checks that a second cubic segment continues from the end of the first.
 */
package views;

import static org.junit.Assert.assertEquals;

import app.curve.BezierEvaluator;
import app.curve.PathBuilder;
import app.curve.PathPoint;

import org.junit.Test;

public class BezierEvaluatorTest {

    @Test
    public void aSecondCubicStartsWhereTheFirstEnded() {
        PathBuilder path = new PathBuilder();
        path.addMoveTo(0, 0);
        path.addCubicTo(0, 10, 20, 10, 30, 0);
        path.addCubicTo(40, -10, 50, -10, 60, 0);
        PathPoint[] points = (PathPoint[]) path.getPoints().toArray(new PathPoint[0]);

        // points[1] and points[2] are the two cubics. At t = 0.5 with start (30,0), controls
        // (40,-10) and (50,-10) and end (60,0), x = 0.125·30 + 0.375·40 + 0.375·50 + 0.125·60 = 45
        // and y = -7.5.
        PathPoint start = new BezierEvaluator().interpolate(0f, points[1], points[2]);
        PathPoint middle = new BezierEvaluator().interpolate(0.5f, points[1], points[2]);
        assertEquals("30.0,0.0", start.getX() + "," + start.getY());
        assertEquals("45.0,-7.5", middle.getX() + "," + middle.getY());
    }
}
