package app.curve;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A helper class for building paths specific to the path animation curves.
 * This is simply a collection of the PathPoints that describe the path.
 */
public class PathBuilder {

    private ArrayList points = new ArrayList();

    /**
     * Add a point for a cubic spline based on two control points and a final point.
     */
    public void addCubicTo(float c0x, float c0y, float c1x, float c1y, float x, float y) {
        // Type 3 marks a cubic segment; addLineTo stores 1 and addMoveTo stores 0. BezierEvaluator
        // switches on these codes.
        points.add(PathPoint.createCubic(c0x, c0y, c1x, c1y, x, y,3));
    }

    /**
     * Returns the backing list itself, so points added later show through the returned collection.
     */
    public Collection getPoints() {
        return points;

    }

    public void addLineTo(float x, float y){
        points.add(PathPoint.createLine(x,y,1));
    }

    public void addMoveTo(float x, float y){
        points.add(PathPoint.createMove(x,y,0));
    }
}
