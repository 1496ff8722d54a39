package app.curve;

import android.animation.TypeEvaluator;

/**
 * This evaluator modifies the start and end points based on which (if any) control points are
 * included.
 */
public class BezierEvaluator implements TypeEvaluator {

    public BezierEvaluator() {
    }

    /**
     * This function returns the result of processing the bezier curve.
     *
     * @param fraction   The elapsed fraction of the animation
     * @param startValue The start point PathPoint modified by the next control point.
     * @param endValue   The end point PathPoint.
     * @return The new PathPoint on the curve.
     */
    public PathPoint interpolate(float fraction, PathPoint startValue,
                                 PathPoint endValue) {
        float startX;
        float startY;
        float endX;
        float endY;
        float newX;
        float newY;
        // Control point coordinates
        float c0x, c0y, c1x, c1y;

        // Dispatch is on the end point's type. For a line or curve, the start is where the previous
        // segment ended: controlX1/Y1 for a quadratic, controlX2/Y2 for a cubic, and x/y otherwise.
        if (endValue.type == 1) { // line to
            // Normal case
            startX = startValue.type == 2 ? startValue.controlX1 : startValue.x;
            startX = startValue.type == 3 ? startValue.controlX2 : startX;
            startY = startValue.type == 2 ? startValue.controlY1 : startValue.y;
            startY = startValue.type == 3 ? startValue.controlY2 : startY;
            endX = endValue.x;
            endY = endValue.y;
        } else if (endValue.type == 3) { // cubic
            // type 3 is for a cubic path
            startX = startValue.type == 2 ? startValue.controlX1 : startValue.x;
            startX = startValue.type == 3 ? startValue.controlX2 : startX;
            startY = startValue.type == 2 ? startValue.controlY1 : startValue.y;
            startY = startValue.type == 3 ? startValue.controlY2 : startY;
            c0x = endValue.x;
            c0y = endValue.y;
            c1x = endValue.controlX1;
            c1y = endValue.controlY1;
            endX = endValue.controlX2;
            endY = endValue.controlY2;
            // Cubic Bernstein weights. At fraction 0.5, u is 0.5 and the four weights are 0.125,
            // 0.375, 0.375 and 0.125, which sum to 1.
            float       u = 1 - fraction;

            newX =  u * u * u * startX +
                    3 * u * u * fraction * c0x +
                    3 * u * fraction * fraction * c1x +
                    fraction * fraction * fraction * endX;
            newY =  u * u * u * startY +
                    3 * u * u * fraction * c0y +
                    3 * u * fraction * fraction * c1y +
                    fraction * fraction * fraction * endY;
            return new PathPoint(newX, newY);

        } else if (endValue.type == 0) {// move to
            // A move ignores fraction and returns the end point for the whole segment.
            newX = endValue.x;
            newY = endValue.y;
            return new PathPoint(newX, newY);
        } else if (endValue.type == 2) {
            // type 2 is a quadratic path with one control point before the end point
            startX = startValue.type == 2 ? startValue.controlX1 : startValue.x;
            startX = startValue.type == 3 ? startValue.controlX2 : startX;
            startY = startValue.type == 2 ? startValue.controlY1 : startValue.y;
            startY = startValue.type == 3 ? startValue.controlY2 : startY;
            float quadX = endValue.x;
            float quadY = endValue.y;
            c0x = endValue.controlX1;
            c0y = endValue.controlY1;

            // Quadratic weights. At fraction 0.5 they are 0.25, 0.5 and 0.25. quadX/quadY is the
            // control point and controlX1/Y1 the end.
            float       u = 1 - fraction;
            newX =  u * u * startX +
                    2 * u * fraction * quadX +
                    fraction * fraction * c0x;
            newY =  u * u * startY +
                    2 * u * fraction * quadY +
                    fraction * fraction * c0y;
            return new PathPoint(newX, newY);
        } else {
            // any other type jumps straight to the end point
            newX = endValue.x;
            newY = endValue.y;
            return new PathPoint(newX, newY);

        }

        // linear interpolation for a line segment
        newX = startX + (endX - startX) * fraction;
        newY = startY + fraction * (endY - startY);
        return new PathPoint(newX, newY);
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be PathPoint instances, or the casts throw ClassCastException.
        return interpolate(fraction, (PathPoint) startValue, (PathPoint) endValue);
    }

}
