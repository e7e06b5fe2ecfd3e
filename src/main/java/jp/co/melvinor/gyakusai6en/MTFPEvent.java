/*
 * Carries a named event with a fixed number of typed parameter slots; the console view hands these
 * to native code. Each slot holds a Parameter subclass tagged with a ParameterType code, and
 * getType turns that code into one of the public TYPE_ codes. The typed getters check that code
 * first and return false, 0, 0.0f or null on an empty slot or a type mismatch, but an index
 * outside the array throws. Parameter classes are non-static inner classes, so they are built from
 * an event, e.g. event.new IntegerParameter(5).
 */
package jp.co.melvinor.gyakusai6en;

public class MTFPEvent {
    /**
     * These public codes are what getParameterType reports. They run one below the ParameterType
     * codes stored inside a Parameter, e.g. stored 2 (integer) is reported as 1.
     */
    public static int TYPE_NONE = -1;
    public static int TYPE_BOOLEAN = 0;
    public static int TYPE_INTEGER = 1;
    public static int TYPE_FLOAT = 2;
    public static int TYPE_STRING = 3;
    public static int TYPE_OBJECT = 4;
    private String eventName;
    private MTFPEvent.Parameter[] parameters;
    private int parameterCount;
    private static final String TAG = "MTFPEvent";

    /**
     * The private constructor leaves this class as a holder of the internal codes 1 to 5.
     */
    public static final class ParameterType {
        private ParameterType(String nameIn, int ordinalIn) {
        }
        public final static int TYPE_BOOLEAN = 1;
        public final static int TYPE_INTEGER = 2;
        public final static int TYPE_FLOAT = 3;
        public final static int TYPE_STRING = 4;
        public final static int TYPE_OBJECT = 5;
        private static final int[] values = new int[] {
            TYPE_BOOLEAN, TYPE_INTEGER, TYPE_FLOAT, TYPE_STRING, TYPE_OBJECT
        };

        public final static int[] getValues() {
            // Returns a copy, so callers cannot change the shared array.
            return values.clone();
        }
    }

    public class Parameter {
        private int type;

        public Parameter(int mType) {
            this.type = mType;
        }

        /**
         * Maps the internal code to the public one, e.g. ParameterType.TYPE_FLOAT (3) becomes
         * MTFPEvent.TYPE_FLOAT (2).
         */
        public final int getType() {
            int result;
            switch (this.type) {
                case ParameterType.TYPE_BOOLEAN:
                    result = MTFPEvent.TYPE_BOOLEAN;
                    break;
                case ParameterType.TYPE_FLOAT:
                    result = MTFPEvent.TYPE_FLOAT;
                    break;
                case ParameterType.TYPE_INTEGER:
                    result = MTFPEvent.TYPE_INTEGER;
                    break;
                case ParameterType.TYPE_OBJECT:
                    result = MTFPEvent.TYPE_OBJECT;
                    break;
                case ParameterType.TYPE_STRING:
                    result = MTFPEvent.TYPE_STRING;
                    break;
                default:
                    // Any code outside 1 to 5 is reported as TYPE_NONE (-1).
                    result = MTFPEvent.TYPE_NONE;
                    break;
            }
            return result;
        }
    }

    /**
     * Being an inner class, each instance holds a reference to the MTFPEvent it was created from,
     * which need not be the event it is stored in.
     */
    public final class BooleanParameter extends MTFPEvent.Parameter {
        private boolean value;

        public BooleanParameter(boolean newValue) {
            super(ParameterType.TYPE_BOOLEAN);
            this.value = newValue;
        }

        public final boolean getValue() {
            return this.value;
        }
    }

    public final class FloatParameter extends MTFPEvent.Parameter {
        private float value;

        public FloatParameter(float newValue) {
            super(ParameterType.TYPE_FLOAT);
            this.value = newValue;
        }

        public final float getValue() {
            return this.value;
        }
    }

    public final class IntegerParameter extends MTFPEvent.Parameter {
        private int value;

        public IntegerParameter(int newValue) {
            super(ParameterType.TYPE_INTEGER);
            this.value = newValue;
        }

        public final int getValue() {
            return this.value;
        }
    }

    public final class ObjectParameter extends MTFPEvent.Parameter {
        private Object value;

        /**
         * The constructor is private, so only code inside MTFPEvent can create object parameters.
         */
        private ObjectParameter(Object newValue) {
            super(ParameterType.TYPE_OBJECT);
            this.value = newValue;
        }

        public final Object getValue() {
            return this.value;
        }
    }

    public final class StringParameter extends MTFPEvent.Parameter {
        private String value;

        public StringParameter(String newValue) {
            super(ParameterType.TYPE_STRING);
            this.value = newValue;
        }

        public final String getValue() {
            return this.value;
        }
    }

    /**
     * All slots start null and so report TYPE_NONE. parameterCount always equals the array length,
     * and a negative count throws NegativeArraySizeException.
     */
    public MTFPEvent(String name, int numberOfParameters) {
        this.eventName = name;
        this.parameters = new MTFPEvent.Parameter[numberOfParameters];
        this.parameterCount = numberOfParameters;
    }

    public boolean getBooleanParameter(int number) {
        boolean result;
        // The type check comes before the cast, so a slot of another type yields false instead of
        // a ClassCastException.
        if (this.getParameterType(number) == MTFPEvent.TYPE_BOOLEAN) {
            result = ((MTFPEvent.BooleanParameter) this.parameters[number]).getValue();
        } else {
            result = false;
        }
        return result;
    }

    public float getFloatParameter(int number) {
        float result;
        if (this.getParameterType(number) == MTFPEvent.TYPE_FLOAT) {
            result = ((MTFPEvent.FloatParameter) this.parameters[number]).getValue();
        } else {
            result = 0.0F;
        }
        return result;
    }

    public String getEventName() {
        return this.eventName;
    }

    public int getIntegerParameter(int number) {
        int result;
        if (this.getParameterType(number) == MTFPEvent.TYPE_INTEGER) {
            result = ((MTFPEvent.IntegerParameter) this.parameters[number]).getValue();
        } else {
            result = 0;
        }
        return result;
    }

    public Object getObjectParameter(int number) {
        Object result;
        if (this.getParameterType(number) == MTFPEvent.TYPE_OBJECT) {
            result = ((MTFPEvent.ObjectParameter) this.parameters[number]).getValue();
        } else {
            result = null;
        }
        return result;
    }

    public int getParameterNum() {
        return this.parameterCount;
    }

    public int getParameterType(int index) {
        int result;
        // An empty slot is TYPE_NONE; an index outside 0 to count-1 throws
        // ArrayIndexOutOfBoundsException.
        if (this.parameters[index] == null) {
            result = MTFPEvent.TYPE_NONE;
        } else {
            result = this.parameters[index].getType();
        }
        return result;
    }

    public String getStringParameter(int number) {
        String result;
        if (this.getParameterType(number) == MTFPEvent.TYPE_STRING) {
            result = ((MTFPEvent.StringParameter) this.parameters[number]).getValue();
        } else {
            result = null;
        }
        return result;
    }

    public void setParameter(int number, MTFPEvent.Parameter mParameter) {
        // Replaces any earlier parameter in that slot, and null empties it again.
        this.parameters[number] = mParameter;
    }
}
