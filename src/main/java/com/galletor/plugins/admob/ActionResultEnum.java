/*
 * Gives each ad action result a fixed integer code from 0 to 7 and converts in both directions, so
 * codes passed around as plain numbers map back to constants; for example fromInt(3) yields
 * RESULT_HIDE, whose getIntValue() is 3.
 */
package com.galletor.plugins.admob;

public enum ActionResultEnum {
    RESULT_ADD_SUCCESS(0),
    RESULT_ADD_FAIL(1),
    RESULT_SHOW(2),
    RESULT_HIDE(3),
    RESULT_REMOVE(4),
    RESULT_ACTION_START(5),
    RESULT_ACTION_END(6),
    ROTATE(7);

    private int intValue;

    ActionResultEnum(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return this.intValue;
    }

    /**
     * Never returns null. Any value without a case yields RESULT_ADD_SUCCESS.
     */
    public static ActionResultEnum fromInt(int intValue) {
        // Each case must match the code in that constant's constructor; a new constant without a
        // case here comes back as RESULT_ADD_SUCCESS.
        switch (intValue) {
            case 0:
                return RESULT_ADD_SUCCESS;
            case 1:
                return RESULT_ADD_FAIL;
            case 2:
                return RESULT_SHOW;
            case 3:
                return RESULT_HIDE;
            case 4:
                return RESULT_REMOVE;
            case 5:
                return RESULT_ACTION_START;
            case 6:
                return RESULT_ACTION_END;
            case 7:
                return ROTATE;

        }
        return RESULT_ADD_SUCCESS;
    }
}
