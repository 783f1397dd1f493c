package com.fenlador.commons;

import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formes complexes à partir de polygones
 */
public class Polygon {




    /* Constants */
    // Regex for parsing coordinate pairs
    private static final String POLYGON_STRING_REGEX = "([0-9]+,[0-9]+)+";
    /**
     * Coordinates within one pair are split on this separator, so "x,y" yields exactly two parts.
     */
    private static final String POLYGON_POINT_SEPARATOR = ",";
    /**
     * Capacity of the parse arrays; a sixteenth pair makes parse throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int POLYGON_MAX_POINTS = 15;


    /* Fields */
    private int[] polyX;
    private int[] polyY;
    private int polySides;
    private int scaleApplied = 1;



    /**
     * Default constructor with given arrays
     * @param x int[]
     * @param y int[]
     * @param sides Int
     */
    public Polygon(int[] x, int[] y, int sides) {
        polyX = x;
        polyY = y;
        polySides = sides;
    }

    /**
     * Private constructor for parsing
     * @param x int[]
     * @param y int[]
     * @param sides Int
     * @param scale int
     */
    private Polygon(int[] x, int[] y, int sides, int scale) {
        polyX = x;
        polyY = y;
        polySides = sides;
        scaleApplied = scale;
    }





    /**
     * Parsing
     * @param coords String
     * @return Polygon
     */
    public static Polygon parse(String coords) {
        return Polygon.parse(coords, 1);
    }

    /**
     * Each run of digits "x,y" becomes one vertex, multiplied by scale. Signs are not matched, so
     * "-5,3" reads as (5,3). Example: "10,20 30,40" with scale 2 gives (20,40),(60,80) and two
     * sides.
     */
    public static Polygon parse(String coords, int scale) {
        Pattern pattern = Pattern.compile(Polygon.POLYGON_STRING_REGEX);
        Matcher matcher = pattern.matcher(coords);

        int i = 0;
        int[] polyX = new int[Polygon.POLYGON_MAX_POINTS];
        int[] polyY = new int[Polygon.POLYGON_MAX_POINTS];
        while (matcher.find()) {
            String point = matcher.group();
            String[] parts = point.split(Polygon.POLYGON_POINT_SEPARATOR);
            polyX[i] = Integer.parseInt(parts[0]) * scale;
            polyY[i] = Integer.parseInt(parts[1]) * scale;
            i++;
        }
        // The arrays keep their full length; only the first i entries are vertices.
        return new Polygon(polyX, polyY, i, scale);
    }



    /**
     * Ray casting: counts the edges crossed on one side of the point
     * @param x int
     * @param y int
     * @return boolean
     */
    public boolean contains(int x, int y) {
        // Fewer than three vertices enclose no area, so nothing is inside.
        if (this.polySides < 3) {
            return false;
        }

        int j = this.polySides - 1;
        boolean oddTransitions = false;
        for (int i = 0; i < this.polySides; j = i++) {
            int x1 = this.polyX[i];
            int y1 = this.polyY[i];
            int x2 = this.polyX[j];
            int y2 = this.polyY[j];
            // Orders each edge left to right so one comparison tests both the x span and the side
            // of the line.
            if (x1 > x2) {
                x1 = this.polyX[j];
                y1 = this.polyY[j];
                x2 = this.polyX[i];
                y2 = this.polyY[i];
            }

            // The half-open span x1 < x <= x2 counts a vertex shared by two edges once and skips
            // vertical edges. Long products avoid int overflow on large scaled coordinates.
            if (x1 < x == x <= x2 && ((long) y - y1) * (x2 - x1)
                    < ((long) y2 - y1) * (x - x1)) {
                oddTransitions = !oddTransitions;
            }
        }

        return oddTransitions;
    }



    /**
     * Point
     * @param index int
     * @return Point
     */
    public Point getPoint(int index) {
        return new Point(this.polyX[index], this.polyY[index]);
    }

    /**
     * Count
     * @return int
     */
    public int getNbPoints() {
        return this.polySides;
    }



    /**
     * Scale
     * @return int
     */
    public int getScaleApplied() {
        return this.scaleApplied;
    }


}
