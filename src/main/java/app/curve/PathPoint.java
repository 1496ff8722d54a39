package app.curve;

/**
 * A contained class used to represent the control points or end point on a curve as it is being
 * animated.
 *
 */
public class PathPoint {

    // Cubic points hold the first control point, the second control point and the end point in
    // that order; quadratic points hold the control point and then the end point.
    float x, y, controlX1, controlY1, controlX2, controlY2;
    /**
     * The type codes are 0 move, 1 line, 2 quadratic and 3 cubic, as read by BezierEvaluator.
     */
    int type;

    /**
     * Points built here keep type 0 and zeroed control fields. They carry a position only, as the
     * evaluator's results do.
     */
    public PathPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public static PathPoint createCubic(float c0x, float c0y,
                                 float c1x, float c1y,
                                 float x, float y, int type) {
        return new PathPoint(c0x, c0y, c1x,c1y,x,y,type);
    }

    /**
     * The caller supplies the type code. PathBuilder passes 1 here and 0 to createMove.
     */
    public static PathPoint createLine(float x, float y, int type){
        return new PathPoint(x,y,type);
    }

    public static PathPoint createMove(float x, float y, int type){
        return new PathPoint(x,y,type);
    }

    private PathPoint(float x, float y,int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public PathPoint(float x, float y,
                      float controlX1, float controlY1,
                      float controlX2, float controlY2, int type) {
        this.x = x;
        this.y = y;
        this.controlX1 = controlX1;
        this.controlY1 = controlY1;
        this.controlX2 = controlX2;
        this.controlY2 = controlY2;
        this.type = type;
    }
}
