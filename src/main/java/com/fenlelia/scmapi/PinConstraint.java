package com.fenlelia.scmapi;

/**
 * A rule a new PIN must follow, as returned by Pin.getConstraints(): its type, such as
 * "minLength" or "minMaxLength", and its parameters in reply order, or null for a type with none.
 */
public class PinConstraint
{
    private String type;
    private Object[] params;

    PinConstraint(String type, Object[] params)
    {
        this.type = type;
        this.params = params;
    }
}
