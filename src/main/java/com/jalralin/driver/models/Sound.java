/*
 * Stores sound entries in the Sounds table, each with a name, a description, a path and two flags.
 * findAll lists every entry, and findByDesc returns one entry whose desc column equals the given
 * text.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Sounds")
public class Sound extends Model {

    @Column(name = "name")
    private String name;

    @Column(name = "desc")
    private String desc;

    @Column(name = "path")
    private String path;

    @Column(name = "isDefault")
    private boolean isDefault;

    @Column(name = "isShortSound")
    private boolean isShortSound;

    public Sound(){
        super();
    }

    /**
     * The parameter order puts desc before name, which differs from the field order. Callers must
     * pass the description first.
     */
    public Sound(String desc, String name, String path, boolean isDefault, boolean isShortSound) {
        super();
        this.name = name;
        this.desc = desc;
        this.path = path;
        this.isDefault = isDefault;
        this.isShortSound = isShortSound;
    }

    /**
     * Returns all sounds with no ORDER BY.
     */
    public static List<Sound> findAll() {
        return new Select().from(Sound.class).execute();
    }

    public static Sound findByDesc(String desc) {
        return new Select().from(Sound.class).where("desc = ?", desc).executeSingle();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Only flips the in-memory flag. Making a sound the default takes a save, and nothing here
     * clears the flag on other sounds.
     */
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getDesc() {
        return desc;
    }
}
