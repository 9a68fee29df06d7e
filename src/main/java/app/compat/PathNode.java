/*
 * Holds one path command letter with its numeric arguments and turns an array of such nodes into
 * drawing calls on an android.graphics.Path. toPath walks the nodes in order and repeats each
 * command for every group of arguments it holds. It carries the current point, the last control
 * point and the start of the current subpath from node to node in a six-float array. Arc commands
 * go through addArc, which finds the ellipse's center and angles, and then arcToBezier, which
 * appends the arc as cubic Bézier segments of at most 45 degrees each.
 */
package app.compat;

import android.graphics.Path;
import android.util.Log;

import arrays.ArrayUtils;

public final class PathNode {

    /**
     * Arguments for command, read in fixed-size groups whose size toPath picks per letter, e.g. 2
     * for L and 7 for A; the first constructor keeps the given array itself.
     */
    public final float[] params;
    /**
     * Not final, so a node's command letter can be changed after construction while params stays
     * the same array.
     */
    public char command;

    public PathNode(char type, float[] params) {
        this.command = type;
        this.params = params;
    }

    public PathNode(PathNode pathNode) {
        this.command = pathNode.command;
        // Builds params through ArrayUtils.copyOf with the source's full length rather than
        // sharing the source node's array reference.
        this.params = ArrayUtils.copyOf(pathNode.params, pathNode.params.length);
    }

    /**
     * Converts an arc given by its endpoints into center form. a and b are the radii, theta is the
     * rotation in degrees, and the two flags pick one of four candidate arcs. Both endpoints are
     * mapped so the ellipse becomes a unit circle. The circle center through both points is solved
     * there, and the start angle and signed sweep are measured. The center is mapped back to user
     * space before the Bézier segments are emitted.
     */
    public static void addArc(Path p, float x0, float y0,
                              float x1, float y1, float a, float b, float theta,
                              boolean isMoreThanHalf, boolean isPositiveArc) {

        // Convert rotation angle from degrees to radians
        double thetaD = Math.toRadians(theta);
        // Pre-compute rotation matrix entries
        double cosTheta = Math.cos(thetaD);
        double sinTheta = Math.sin(thetaD);
        // Transform (x0, y0) and (x1, y1) into unit space
        // using (inverse) rotate, followed by (inverse) scale
        double x0p = (x0 * cosTheta + y0 * sinTheta) / a;
        double y0p = (-x0 * sinTheta + y0 * cosTheta) / b;
        double x1p = (x1 * cosTheta + y1 * sinTheta) / a;
        double y1p = (-x1 * sinTheta + y1 * cosTheta) / b;

        // Compute differences and averages
        double dx = x0p - x1p;
        double dy = y0p - y1p;
        double xm = (x0p + x1p) / 2;
        double ym = (y0p + y1p) / 2;
        // Solve for intersecting unit circles
        double dsq = dx * dx + dy * dy;
        // With identical endpoints no arc is drawn; continuing would divide by zero in the next
        // step.
        if (dsq == 0.0) {
            Log.w("PathParser", " Points are coincident");
            return; // Points are coincident
        }
        // disc is s squared, where s times (dx, dy) turned a quarter turn is the offset from the
        // chord midpoint to the center. For dsq = 1 (a unit chord), disc = 0.75 and s ≈ 0.866,
        // which is sqrt(1 - 0.25), the midpoint-to-center distance on a unit circle. A negative
        // value means the chord is longer than the diameter 2.
        double disc = 1.0 / dsq - 1.0 / 4.0;
        if (disc < 0.0) {
            Log.w("PathParser", "Points are too far apart " + dsq);
            // Scaling both radii by sqrt(dsq)/1.99999 makes the chord in the recursive call's unit
            // space 1.99999, just under the diameter. For dsq = 16 (chord 4), adjust ≈ 2.00001 and
            // the radii roughly double.
            float adjust = (float) (Math.sqrt(dsq) / 1.99999);
            addArc(p, x0, y0, x1, y1, a * adjust,
                    b * adjust, theta, isMoreThanHalf, isPositiveArc);
            return; // Points are too far apart
        }
        double s = Math.sqrt(disc);
        double sdx = s * dx;
        double sdy = s * dy;
        double cx;
        double cy;
        // The two circles of radius 1 through both points have centers mirrored across the chord.
        // Matching flags take the center on one side, differing flags take the mirror.
        if (isMoreThanHalf == isPositiveArc) {
            cx = xm - sdy;
            cy = ym + sdx;
        } else {
            cx = xm + sdy;
            cy = ym - sdx;
        }

        // Angles of both endpoints around the unit-space center, each in the range atan2 returns,
        // from -π to π.
        double eta0 = Math.atan2((y0p - cy), (x0p - cx));

        double eta1 = Math.atan2((y1p - cy), (x1p - cx));

        double sweep = (eta1 - eta0);
        // The sweep's sign must agree with isPositiveArc, so a full turn is added or removed when
        // it does not. For example, eta0 = 0 and eta1 = -π/2 give -π/2, and with isPositiveArc
        // true this becomes 3π/2.
        if (isPositiveArc != (sweep >= 0)) {
            if (sweep > 0) {
                sweep -= 2 * Math.PI;
            } else {
                sweep += 2 * Math.PI;
            }
        }

        // Undoes the unit-space mapping in reverse order, scale then rotate. tcx keeps the scaled
        // x because cx is overwritten before cy's formula needs it.
        cx *= a;
        cy *= b;
        double tcx = cx;
        cx = cx * cosTheta - cy * sinTheta;
        cy = tcx * sinTheta + cy * cosTheta;

        // The original (x0, y0) is passed as the first segment's start, with the rotation already
        // in radians.
        arcToBezier(p, cx, cy, a, b, x0, y0, thetaD, eta0, sweep);
    }

    /**
     * Appends an elliptical arc with center (cx, cy), radii a and b and rotation theta in radians.
     * The arc runs from parameter angle start over sweep and begins at (e1x, e1y). Each cubic's
     * end points lie on the ellipse, and its control points sit along the ellipse's derivative at
     * both ends, scaled by alpha.
     */
    private static void arcToBezier(Path p, double cx, double cy,
                                    double a, double b, double e1x, double e1y,
                                    double theta, double start, double sweep) {
        // Maximum of 45 degrees per cubic Bezier segment
        int numSegments = (int) Math.ceil(Math.abs(sweep * 4 / Math.PI));

        double eta1 = start;
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);
        double cosEta1 = Math.cos(eta1);
        double sinEta1 = Math.sin(eta1);
        // Derivative of the ellipse point with respect to the angle at the segment start; it gives
        // the direction of the first control point.
        double ep1x = (-a * cosTheta * sinEta1) - (b * sinTheta * cosEta1);
        double ep1y = (-a * sinTheta * sinEta1) + (b * cosTheta * cosEta1);

        double anglePerSegment = sweep / numSegments;
        for (int i = 0; i < numSegments; i++) {
            double eta2 = eta1 + anglePerSegment;
            double sinEta2 = Math.sin(eta2);
            double cosEta2 = Math.cos(eta2);
            // Segment end point on the ellipse at eta2, rotated by theta and offset by the center.
            double e2x = cx + (a * cosTheta * cosEta2) - (b * sinTheta * sinEta2);
            double e2y = cy + (a * sinTheta * cosEta2) + (b * cosTheta * sinEta2);
            double ep2x = -a * cosTheta * sinEta2 - b * sinTheta * cosEta2;
            double ep2y = -a * sinTheta * sinEta2 + b * cosTheta * cosEta2;
            double tanDiff2 = Math.tan((eta2 - eta1) / 2);
            // Control-arm length factor for a segment of angle Δ: sin Δ · (sqrt(4 + 3·tan²(Δ/2)) -
            // 1) / 3. For Δ = π/4, tan(π/8)² ≈ 0.1716, the root ≈ 2.1248, and alpha ≈ 0.7071 ·
            // 1.1248 / 3 ≈ 0.2651.
            double alpha =
                    Math.sin(eta2 - eta1) * (Math.sqrt(4 + (3 * tanDiff2 * tanDiff2)) - 1) / 3;
            double q1x = e1x + alpha * ep1x;
            double q1y = e1y + alpha * ep1y;
            double q2x = e2x - alpha * ep2x;
            double q2y = e2y - alpha * ep2y;

            p.rLineTo(0, 0);

            p.cubicTo((float) q1x,
                    (float) q1y,
                    (float) q2x,
                    (float) q2y,
                    (float) e2x,
                    (float) e2y);
            // The end point and its derivative become the next segment's start, so consecutive
            // cubics meet at the same point with matching tangents.
            eta1 = eta2;
            e1x = e2x;
            e1y = e2y;
            ep1x = ep2x;
            ep1y = ep2y;
        }
    }


    /**
     * Appends to p without clearing it. previousCommand starts as 'm', so a leading S, s, T or t
     * takes the current point as its control point.
     */
    public static void toPath(PathNode[] nodes, Path p) {
        char previousCommand = 'm';
        // Slots 0-1 hold the current point, 2-3 the last control point and 4-5 the subpath start;
        // all start at the origin.
        float[] current = new float[6];
        for (PathNode seg : nodes) {
            final char command = seg.command;
            final float[] param = seg.params;
            float currentX = current[0];
            float currentY = current[1];
            float ctrlPointX = current[2];
            float ctrlPointY = current[3];
            float currentSegmentStartX = current[4];
            float currentSegmentStartY = current[5];

            int k = 0;
            float reflectiveCtrlPointX;
            float reflectiveCtrlPointY;
            // incr is how many arguments one repetition of the command consumes. Z acts here, once
            // per node, because the inner switch has no case for it. Letters without a case
            // advance k in pairs and draw nothing.
            int incr = switch (command) {
                case 'z', 'Z' -> {
                    p.close();
                    // Closing and then moving to the subpath start keeps the Path's own current
                    // point equal to currentX/currentY, which later relative commands depend on.
                    p.moveTo(currentSegmentStartX, currentSegmentStartY);
                    ctrlPointX = currentSegmentStartX;
                    ctrlPointY = currentSegmentStartY;
                    currentX = currentSegmentStartX;
                    currentY = currentSegmentStartY;
                    yield 2;
                }
                case 'h', 'H', 'v', 'V' -> 1;
                case 's', 'S', 'q', 'Q' -> 4;
                case 'm', 'M', 'l', 'L', 't', 'T' -> 2;
                case 'a', 'A' -> 7;
                case 'c', 'C' -> 6;
                default -> 2;
            };

            // Each group of incr arguments repeats the command, so L with four values draws two
            // lines. params.length must be a multiple of incr, or the last group reads past the
            // array end and throws ArrayIndexOutOfBoundsException.
            while (k < param.length) {
                switch (command) {
                    case 'M' -> {
                        currentX = param[k];
                        currentY = param[k + 1];
                        if (k > 0) {
                            // According to the spec, if a moveto
                            // is followed by multiple pairs of
                            // coordinates, the subsequent pairs
                            // are treated as implicit lineto
                            // commands.
                            p.lineTo(currentX, currentY);
                        } else {
                            p.moveTo(currentX, currentY);
                            // Only the first pair starts a subpath, so only it sets the point a
                            // later Z returns to.
                            currentSegmentStartX = currentX;
                            currentSegmentStartY = currentY;
                        }
                    }
                    case 'm' -> {
                        // We extract two numbers, then append the
                        // first to x and the second to y.
                        currentX += param[k];
                        currentY += param[k + 1];
                        if (k > 0) {
                            // According to the spec, if a moveto
                            // is followed by multiple pairs of
                            // coordinates, the subsequent pairs
                            // are treated as implicit lineto
                            // commands.
                            p.rLineTo(param[k], param[k + 1]);
                        } else {
                            // Relative to the Path's current point, which matches
                            // currentX/currentY before this step's update.
                            p.rMoveTo(param[k], param[k + 1]);
                            currentSegmentStartX = currentX;
                            currentSegmentStartY = currentY;
                        }
                    }
                    case 'L' -> {
                        p.lineTo(param[k], param[k + 1]);
                        currentX = param[k];
                        currentY = param[k + 1];
                    }
                    case 'l' -> {
                        p.rLineTo(param[k], param[k + 1]);
                        currentX += param[k];
                        currentY += param[k + 1];
                    }
                    case 'H' -> {
                        p.lineTo(param[k], currentY);
                        currentX = param[k];
                    }
                    case 'h' -> {
                        p.rLineTo(param[k], 0);
                        currentX += param[k];
                    }
                    case 'V' -> {
                        p.lineTo(currentX, param[k]);
                        currentY = param[k];
                    }
                    case 'v' -> {
                        p.rLineTo(0, param[k]);
                        currentY += param[k];
                    }
                    // The second control point is kept so that a following S can reflect it.
                    case 'C' -> {
                        p.cubicTo(param[k], param[k + 1],
                                param[k + 2], param[k + 3],
                                param[k + 4], param[k + 5]);
                        currentX = param[k + 4];
                        currentY = param[k + 5];
                        ctrlPointX = param[k + 2];
                        ctrlPointY = param[k + 3];
                    }
                    case 'c' -> {
                        p.rCubicTo(param[k], param[k + 1],
                                param[k + 2], param[k + 3],
                                param[k + 4], param[k + 5]);
                        // The control point is stored in absolute form, computed before the
                        // current point moves. From (10, 10) with arguments (…, 5, 0, 8, 2), it
                        // becomes (15, 10) and the current point becomes (18, 12).
                        ctrlPointX = currentX + param[k + 2];
                        ctrlPointY = currentY + param[k + 3];
                        currentX += param[k + 4];
                        currentY += param[k + 5];

                    }
                    case 'S' -> {
                        // Reflect the previous curve's control point across the
                        // current point (currentX, currentY), and use the result as
                        // this curve's first control point. However, if the previous
                        // command wasn't a 'c', 's', 'C', or 'S', assume the first
                        // control point is coincident with the current point. (It's
                        // valid for the first control point of a C command to be
                        // coincident with the starting point.)
                        reflectiveCtrlPointX = currentX;
                        reflectiveCtrlPointY = currentY;
                        if (previousCommand == 'c'
                                || previousCommand == 's'
                                || previousCommand == 'C'
                                || previousCommand == 'S') {
                            // Reflection through the current point is 2·current - control. From
                            // (10, 10) with control (8, 6), this gives (12, 14).
                            reflectiveCtrlPointX = currentX * 2 - ctrlPointX;
                            reflectiveCtrlPointY = currentY * 2 - ctrlPointY;
                        }
                        p.cubicTo(reflectiveCtrlPointX,
                                reflectiveCtrlPointY,
                                param[k],
                                param[k + 1],
                                param[k + 2],
                                param[k + 3]);
                        ctrlPointX = param[k];
                        ctrlPointY = param[k + 1];
                        currentX = param[k + 2];
                        currentY = param[k + 3];
                    }
                    case 's' -> {
                        // Reflect the previous curve's control point across the
                        // current point, and use the result as this curve's first
                        // control point. However, if the previous command wasn't a
                        // 'c', 's', C', or 'S', assume the first control point is
                        // coincident with the current point.
                        reflectiveCtrlPointX = 0;
                        reflectiveCtrlPointY = 0;
                        if (previousCommand == 'c'
                                || previousCommand == 's'
                                || previousCommand == 'C'
                                || previousCommand == 'S') {
                            // rCubicTo wants an offset from the current point, so the reflection
                            // becomes current - control. With the same numbers this is (2, 4).
                            reflectiveCtrlPointX = currentX - ctrlPointX;
                            reflectiveCtrlPointY = currentY - ctrlPointY;
                        }
                        p.rCubicTo(reflectiveCtrlPointX,
                                reflectiveCtrlPointY,
                                param[k],
                                param[k + 1],
                                param[k + 2],
                                param[k + 3]);
                        ctrlPointX = currentX + param[k];
                        ctrlPointY = currentY + param[k + 1];
                        currentX += param[k + 2];
                        currentY += param[k + 3];
                    }
                    case 'Q' -> {
                        p.quadTo(param[k], param[k + 1],
                                param[k + 2], param[k + 3]);
                        // Stored so that a following T can reflect it.
                        ctrlPointX = param[k];
                        ctrlPointY = param[k + 1];
                        currentX = param[k + 2];
                        currentY = param[k + 3];
                    }
                    case 'q' -> {
                        p.rQuadTo(param[k], param[k + 1],
                                param[k + 2], param[k + 3]);
                        ctrlPointX = currentX + param[k];
                        ctrlPointY = currentY + param[k + 1];
                        currentX += param[k + 2];
                        currentY += param[k + 3];
                    }
                    case 'T' -> {
                        // Reflect the previous quadratic curve's control point
                        // across the current point (currentX, currentY), and use the result as this
                        // curve's only control point. However, if the previous
                        // command wasn't a 'q', 't', 'Q', or 'T', assume its control point is
                        // coincident with the current point.
                        reflectiveCtrlPointX = currentX;
                        reflectiveCtrlPointY = currentY;
                        if (previousCommand == 'q'
                                || previousCommand == 't'
                                || previousCommand == 'Q'
                                || previousCommand == 'T') {
                            reflectiveCtrlPointX = currentX * 2 - ctrlPointX;
                            reflectiveCtrlPointY = currentY * 2 - ctrlPointY;
                        }
                        p.quadTo(reflectiveCtrlPointX,
                                reflectiveCtrlPointY,
                                param[k],
                                param[k + 1]);
                        // The reflected point becomes the stored control point, so a run of T
                        // commands keeps reflecting the previous curve's control.
                        ctrlPointX = reflectiveCtrlPointX;
                        ctrlPointY = reflectiveCtrlPointY;
                        currentX = param[k];
                        currentY = param[k + 1];
                    }
                    case 't' -> {
                        // Reflect the previous quadratic curve's control point
                        // across the current point, and use the result as this
                        // curve's control point. However, if the previous command
                        // wasn't a 'q', 't', 'Q', or 'T', assume the control point is
                        // coincident with the current point.
                        reflectiveCtrlPointX = 0;
                        reflectiveCtrlPointY = 0;
                        if (previousCommand == 'q'
                                || previousCommand == 't'
                                || previousCommand == 'Q'
                                || previousCommand == 'T') {
                            reflectiveCtrlPointX = currentX - ctrlPointX;
                            reflectiveCtrlPointY = currentY - ctrlPointY;
                        }
                        p.rQuadTo(reflectiveCtrlPointX,
                                reflectiveCtrlPointY,
                                param[k],
                                param[k + 1]);
                        // Stored as an absolute point so that either T or t can reflect it next.
                        ctrlPointX = currentX + reflectiveCtrlPointX;
                        ctrlPointY = currentY + reflectiveCtrlPointY;
                        currentX += param[k];
                        currentY += param[k + 1];
                    }
                    case 'A' -> {
                        // Argument order is rx, ry, rotation in degrees, large-arc flag, sweep
                        // flag, end x, end y; any nonzero flag counts as true.
                        addArc(p, currentX, currentY, param[k + 5],
                                param[k + 6], param[k], param[k + 1],
                                param[k + 2], param[k + 3] != 0, param[k + 4] != 0);
                        currentX = param[k + 5];
                        currentY = param[k + 6];
                        // Setting the control point to the arc's end leaves no stale curve control
                        // behind the arc.
                        ctrlPointX = currentX;
                        ctrlPointY = currentY;
                    }
                    case 'a' -> {
                        // The relative end point is made absolute before addArc, which works only
                        // in absolute coordinates.
                        addArc(p, currentX, currentY, param[k + 5] + currentX,
                                param[k + 6] + currentY, param[k], param[k + 1],
                                param[k + 2], param[k + 3] != 0, param[k + 4] != 0);
                        currentX += param[k + 5];
                        currentY += param[k + 6];
                        ctrlPointX = currentX;
                        ctrlPointY = currentY;
                    }
                }
                // Updated on every repetition, so the second group of an S node sees S and
                // reflects the first curve's control point.
                previousCommand = command;
                k += incr;
            }
            current[0] = currentX;
            current[1] = currentY;
            current[2] = ctrlPointX;
            current[3] = ctrlPointY;
            current[4] = currentSegmentStartX;
            current[5] = currentSegmentStartY;
            // Also set after the loop, so a Z node with no arguments still counts as the previous
            // command.
            previousCommand = command;
        }
    }
}
