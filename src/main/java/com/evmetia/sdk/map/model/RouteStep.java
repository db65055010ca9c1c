/*
 * Holds one step of a route: its distances, duration, layer and floor data, maneuver, instruction
 * text and two coordinate lists. Setting the instruction also stores a meters version of it, built
 * from distanceInstruction at that moment, so setDistanceInstruction has to run before
 * setInstruction for that distance to be used. getCoordinates resamples positionList into evenly
 * spaced points and then drops repeated neighbours. The remaining helpers reshape the instruction
 * text and do not change any state.
 */
package com.evmetia.sdk.map.model;

import com.evmetia.sdk.core.model.LocationCoordinate;
import com.evmetia.sdk.core.utils.MathHelper;
import com.evmetia.sdk.map.enums.FloorChangeType;
import com.evmetia.sdk.map.enums.ManeuverTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteStep implements Serializable {

    private int distance;
    private int stepNumber;
    private double duration;
    private int layerIndex;

    private double distanceInstruction;
    private double durationInstruction;

    private String brief;
    private String instruction;

    private ManeuverTypeEnum maneuver;
    private String floorName;
    private FloorChangeType floorChangeType;

    private List<LocationCoordinate> positionList;
    private List<LocationCoordinate> geoPositionList;
    /**
     * Written only by setInstruction and has no setter, so a later change to distanceInstruction
     * does not update it.
     */
    private String instructionMeters;

    public int getStepNumber() {
        return stepNumber;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
        // distanceInstruction is read here. Its default of 0 turns "Walk 30 feet" into "0 meters".
        // The value -1 makes instructionToMeters take the number from the text instead.
        this.instructionMeters = instructionToMeters(instruction, distanceInstruction);
    }

    public String getInstructionMeters() {
        return instructionMeters;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public ManeuverTypeEnum getManeuver() {
        return maneuver;
    }

    public void setManeuver(ManeuverTypeEnum maneuver) {
        this.maneuver = maneuver;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public double getDistanceInstruction() {
        return distanceInstruction;
    }

    public void setDistanceInstruction(double distanceInstruction) {
        this.distanceInstruction = distanceInstruction;
    }

    public double getDurationInstruction() {
        return durationInstruction;
    }

    public void setDurationInstruction(double durationInstruction) {
        this.durationInstruction = durationInstruction;
    }

    public List<LocationCoordinate> getPositionList() {
        return positionList;
    }

    public void setGeoPositionList(List<LocationCoordinate> list) {
        geoPositionList = list;
    }

    public List<LocationCoordinate> getGeoPositionList() {
        return geoPositionList;
    }

    public void setPositionList(List<LocationCoordinate> positionList) {
        this.positionList = positionList;
    }

    public FloorChangeType getFloorChangeType() {
        return floorChangeType;
    }

    public void setFloorChangeType(FloorChangeType floorChangeType) {
        this.floorChangeType = floorChangeType;
    }

    /**
     * Walks each consecutive pair in positionList and emits points spaced (step / 1000) * scale
     * apart, using plain Euclidean distance on longitude and latitude. For example, step 500 and
     * scale 2 give an interval of 1.0. On a segment of length 2.5 that yields points at t = 0 and
     * t = 1, and then the exact end point. The interval must be positive or the inner loop never
     * advances. An empty or one-point list gives an empty result, and a zero-length segment adds
     * no point.
     */
    public List<LocationCoordinate> getCoordinates(double step, double scale) {
        List<LocationCoordinate> routePoints = new ArrayList<>();

        // calculate coordinates every (step / 1000) * scale units

        for (int i = 0; i < getPositionList().size() - 1; i++) {
            LocationCoordinate positionStart = getPositionList().get(i);
            LocationCoordinate positionEnd = getPositionList().get(i + 1);
            // acquire segment length
            double xStart = positionStart.getLongitude();
            double yStart = positionStart.getLatitude();

            double xEnd = positionEnd.getLongitude();
            double yEnd = positionEnd.getLatitude();
            double xDiff = xStart - xEnd;
            double yDiff = yStart - yEnd;

            double length = Math.sqrt(xDiff * xDiff + yDiff * yDiff);

            double x = 0;
            double y = 0;
            // run the segment and calculate route points at each interval
            for (double t = 0; t < length; t = t + (step / 1000) * scale) {
                // The last sample snaps to the segment end, and setting t to length ends the loop.
                // Each segment therefore finishes on its endpoint, which the next segment repeats
                // at its own t = 0.
                if (t + (step / 1000) * scale >= length) {
                    x = xEnd;
                    y = yEnd;
                    t = length;
                } else {
                    x = xStart + (t / length) * (xEnd - xStart);
                    y = yStart + (t / length) * (yEnd - yStart);
                }

                LocationCoordinate routePoint = new LocationCoordinate(positionStart);
                routePoint.setLongitude(x);
                routePoint.setLatitude(y);
                routePoints.add(routePoint);
            }
        }

        // we may have repeated points when the end of a polyline and the start of next one are the same.
        for (int i = 1; i < routePoints.size(); ) {
            LocationCoordinate startPosition = routePoints.get(i - 1);
            LocationCoordinate endPosition = routePoints.get(i);
            // if two points are the same
            if (Math.abs(startPosition.getLongitude() - endPosition.getLongitude()) < 0.001 &&
                    Math.abs(startPosition.getLatitude() - endPosition.getLatitude()) < 0.001 &&
                    startPosition.getAltitude() == endPosition.getAltitude()) { // the same points
                routePoints.remove(i);
            } else
                i++; // increment only if both are different, otherwise if the same ignore the current index to continue comparation

        }
        return routePoints;
    }

    /**
     * Cuts from the last "for" before the first "feet" through "feet" and the character after it.
     * For example, "Walk straight for 30 feet to the exit" becomes "Walk straight" + " " + "to the
     * exit". The text is returned unchanged when either word is absent.
     */
    public String getInstructionsWithoutFeet() {
        String correctInstruction = getInstruction();
        int idx1 = correctInstruction.indexOf("feet");
        if (idx1 == -1) {
            return correctInstruction;
        }
        int idx2 = correctInstruction.lastIndexOf("for", idx1);
        if (idx2 == -1) {
            return correctInstruction;
        }

        String result1 = correctInstruction.substring(0, idx2);
        String result2 = correctInstruction.substring(idx1 + 4 + 1);

        return result1.trim() + " " + result2.trim();
    }

    /**
     * Keeps what follows the first occurrence of where, trims it, capitalises its first character
     * and ensures it ends with a period. For example, "turn left towards Gate 5" with where
     * "towards" gives "Gate 5.". A null instruction returns null, and a null or absent where keeps
     * the full text. An empty result stays empty, with no period added.
     */
    public String getShortInstructions(String where) {
        String shortInstructions = getInstruction();
        if (shortInstructions == null) {
            return null;
        }

        int index = where == null ? -1 : shortInstructions.indexOf(where);
        if (index != -1) {
            shortInstructions = shortInstructions.substring(index + where.length()).trim();
        }

        if (shortInstructions.length() > 0) {
            shortInstructions = Character.toUpperCase(shortInstructions.charAt(0)) + shortInstructions.substring(1);
            if (!shortInstructions.endsWith(".")) {
                shortInstructions = shortInstructions + ".";
            }
        }

        return shortInstructions;
    }

    // Replaces the first number of a "feet" instruction with its value in meters and renames the unit.
    public static String instructionToMeters(String instruction, double apiDistanceFeet) {
        // Only the first run of digits is replaced, and only when the text contains "feet". Any
        // apiDistanceFeet other than -1 overrides the parsed number and is truncated to int. The
        // converted value is truncated again before being written, and then every "feet" becomes
        // "meters". Text that has "feet" but no digits only gets the unit renamed. Text without
        // "feet" comes back unchanged.
        String newInstruction = instruction;
        Pattern p = Pattern.compile("[0-9]+");
        Matcher mm = p.matcher(instruction);
        if (mm.find() && instruction.contains("feet")) {
            int numberFeet = apiDistanceFeet == -1 ? Integer.valueOf(mm.group()) : (int) apiDistanceFeet;
            int numberM = (int) Math.floor((int) MathHelper.feetToMeters(numberFeet, 0));

            newInstruction = mm.replaceFirst(String.valueOf(numberM)).replace("feet", "meters");
        } else if (instruction.contains("feet")) {
            return instruction.replace("feet", "meters");
        }

        return newInstruction;
    }

}
