/*
 * Clips one polygon against another with the Sutherland–Hodgman method, uses that clipping to test
 * whether two polygons overlap, and renders a drawable into a bitmap. suthHodgClip runs the
 * subject through clipPolygonEdge once per clip edge, and intersectX and intersectY supply the
 * crossing points.
 */
package io.pellatro.mapwizeformapbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class Utils {

    /**
     * Polygons are arrays of [x, y] vertices, closed from the last vertex back to the first. An
     * empty clip polygon returns the subject unchanged, and once a pass leaves no vertices every
     * later pass stays empty.
     */
    public static double[][] suthHodgClip(double[][] subjectPolygon, double[][] clipPolygon) {
        double[][] tmpPolygon = subjectPolygon;
        for (int i = 0; i < clipPolygon.length; i++) {
            int i2 = (i + 1) % clipPolygon.length;
            tmpPolygon = clipPolygonEdge(tmpPolygon, clipPolygon[i][0], clipPolygon[i][1], clipPolygon[i2][0], clipPolygon[i2][1]);
        }
        return tmpPolygon;
    }

    /**
     * True when clipping leaves any vertex, meaning the subject reaches into the region the clip
     * polygon keeps.
     */
    public static boolean intersectExist(double[][] first, double[][] second) {
        return suthHodgClip(first, second).length > 0;
    }

    private static double[][] clipPolygonEdge(double polygonIn[][], double edgeStartX, double edgeStartY, double edgeEndX, double edgeEndY) {
        int next = 0;
        // Each input vertex adds at most two output points, so 2n slots always suffice; the array
        // is trimmed to index at the end.
        double[][] outArray = new double[2 * polygonIn.length][2];
        int index = 0;
        for (int i = 0; i < polygonIn.length; i++) {
            next = (i + 1) % polygonIn.length;
            double polygonInI0 = polygonIn[i][0];
            double polygonInI1 = polygonIn[i][1];
            double polygonInNext0 = polygonIn[next][0];
            double polygonInNext1 = polygonIn[next][1];

            // A point is kept only when its d is negative, meaning it lies on the clockwise side
            // of the directed clip edge. Example: for the edge (0,0)→(0,1), d = -x, so (2,0) is
            // kept and (-1,0) is dropped; points with d = 0 count as outside.
            double d1 = (edgeEndX - edgeStartX) * (polygonInI1 - edgeStartY) - (edgeEndY - edgeStartY) * (polygonInI0 - edgeStartX);
            double d2 = (edgeEndX - edgeStartX) * (polygonInNext1 - edgeStartY) - (edgeEndY - edgeStartY) * (polygonInNext0 - edgeStartX);

            if (d1 < 0 && d2 < 0) {
                outArray[index][0] = polygonInNext0;
                outArray[index][1] = polygonInNext1;
                index++;
            } else if (d1 >= 0 && d2 < 0) {
                // Reached only when d1 and d2 differ in sign, so the subject edge is not parallel
                // to the clip edge and the intersection denominator is non-zero.
                outArray[index][0] = intersectX(edgeStartX, edgeStartY, edgeEndX, edgeEndY, polygonInI0, polygonInI1, polygonInNext0, polygonInNext1);
                outArray[index][1] = intersectY(edgeStartX, edgeStartY, edgeEndX, edgeEndY, polygonInI0, polygonInI1, polygonInNext0, polygonInNext1);
                index++;
                outArray[index][0] = polygonInNext0;
                outArray[index][1] = polygonInNext1;
                index++;
            } else if (d1 < 0 && d2 >= 0) {
                outArray[index][0] = intersectX(edgeStartX, edgeStartY, edgeEndX, edgeEndY, polygonInI0, polygonInI1, polygonInNext0, polygonInNext1);
                outArray[index][1] = intersectY(edgeStartX, edgeStartY, edgeEndX, edgeEndY, polygonInI0, polygonInI1, polygonInNext0, polygonInNext1);
                index++;
            }
        }
        double[][] temp = new double[index][2];
        System.arraycopy(outArray, 0, temp, 0, temp.length);
        return temp;
    }


    private static double intersectX(double e1x1, double e1y1, double e1x2, double e1y2, double e2x1, double e2y1, double e2x2, double e2y2) {
        return ((e1x1 * e1y2 - e1y1 * e1x2) * (e2x1 - e2x2) - (e1x1 - e1x2) * (e2x1 * e2y2 - e2y1 * e2x2)) /
                ((e1x1 - e1x2) * (e2y1 - e2y2) - (e1y1 - e1y2) * (e2x1 - e2x2));
    }

    private static double intersectY(double e1x1, double e1y1, double e1x2, double e1y2, double e2x1, double e2y1, double e2x2, double e2y2) {
        return ((e1x1 * e1y2 - e1y1 * e1x2) * (e2y1 - e2y2) - (e1y1 - e1y2) * (e2x1 * e2y2 - e2y1 * e2x2)) /
                ((e1x1 - e1x2) * (e2y1 - e2y2) - (e1y1 - e1y2) * (e2x1 - e2x2));
    }

    /**
     * Return a bitmap from a drawable
     */
    public static Bitmap getBitmap(Context context, int drawableId, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Stretches the drawable to fill the whole width × height bitmap; without this call it
        // would draw within whatever bounds it already has.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

}
