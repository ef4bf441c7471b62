/*
 * Carries a name and a list of Position objects, both set once in the constructor. The list
 * reference is kept as passed, so later changes by the sender show through.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Position;

import java.util.List;

public class PositionsEvent {

    private String name;
    private List<Position> positions;

    public PositionsEvent(String name, List<Position> positions) {
        this.name = name;
        this.positions = positions;
    }

    public String getName() {
        return name;
    }

    public List<Position> getPositions() {
        return positions;
    }
}
