package com.t4l.awt;

/** A fillable object that passes its fill on to several parts (such as a group's children). */
public interface HasMultipleFills extends Fillable {
}
