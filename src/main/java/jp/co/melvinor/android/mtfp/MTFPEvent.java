/*
 * Carries a named event with a fixed number of typed parameter slots, built in Java and handed to
 * MTFPJNI.notifyEvent by the console view. Each slot holds a Parameter subclass whose
 * ParameterType value getTypeId turns into one of the TYPE_ int codes. The typed getters compare
 * that code first and return the stored value only on a match; otherwise they log and return
 * false, zero or null. The Parameter subclasses are inner classes, so they are created through an
 * MTFPEvent instance.
 */
package jp.co.melvinor.android.mtfp;

public class MTFPEvent
{
	private static final String TAG = "MTFPEvent";
	/**
	 * These codes are static but not final, so reassigning one changes what getTypeId returns and
	 * what the getters accept.
	 */
	public static int TYPE_INVALID = -1;
	public static int TYPE_BOOLEAN = 0;
	public static int TYPE_INTEGER = 1;
	public static int TYPE_FLOAT = 2;
	public static int TYPE_STRING = 3;
	public static int TYPE_OBJECT = 4;
	public static int TYPE_LONG = 5;
	private String eventName;
	private Parameter[] parameters;
	/**
	 * Equal to the array length set in the constructor; every slot starts null.
	 */
	private int parameterNum;

	public MTFPEvent(String eventName, int parameterNum)
	{
		this.eventName = eventName;
		this.parameters = new Parameter[parameterNum];
		this.parameterNum = parameterNum;
	}

	public boolean getBooleanParameter(int index)
	{
		// A type mismatch and an empty slot both take the logged fallback; an index outside 0 to
		// parameterNum-1 throws from the array access in getParameterType.
		if (getParameterType(index) == TYPE_BOOLEAN) {
			BooleanParameter parameter = (BooleanParameter)this.parameters[index];
			return parameter.getValue();
		}
		Logger.log("MTFPEvent", "Invalid parameter type.");
		return false;
	}

	public String getEventName()
	{
		return this.eventName;
	}

	public float getFloatParameter(int index)
	{
		if (getParameterType(index) == TYPE_FLOAT) {
			FloatParameter parameter = (FloatParameter)this.parameters[index];
			return parameter.getValue();
		}
		Logger.log("MTFPEvent", "Invalid parameter type.");
		return 0.0F;
	}

	public int getIntegerParameter(int index)
	{
		if (getParameterType(index) == TYPE_INTEGER) {
			IntegerParameter parameter = (IntegerParameter)this.parameters[index];
			return parameter.getValue();
		}
		Logger.log("MTFPEvent", "Invalid parameter type.");
		return 0;
	}

	public long getLongParameter(int index)
	{
		if (getParameterType(index) == TYPE_LONG) {
			LongParameter parameter = (LongParameter)this.parameters[index];
			return parameter.getValue();
		}
		Logger.log("MTFPEvent", "Invalid parameter type.");
		return 0L;
	}

	public Object getObjectParameter(int index)
	{
		if (getParameterType(index) == TYPE_OBJECT) {
			ObjectParameter parameter = (ObjectParameter)this.parameters[index];
			return parameter.getValue();
		}
		Logger.log("MTFPEvent", "Invalid parameter type.");
		return null;
	}

	public int getParameterNum()
	{
		return this.parameterNum;
	}

	/**
	 * A null slot reports TYPE_INVALID, so a caller can test a slot before reading it.
	 */
	public int getParameterType(int index)
	{
		if (this.parameters[index] == null) {
			return TYPE_INVALID;
		}
		return this.parameters[index].getTypeId();
	}

	public String getStringParameter(int index)
	{
		if (getParameterType(index) == TYPE_STRING) {
			StringParameter parameter = (StringParameter)this.parameters[index];
			return parameter.getValue();
		}
		Logger.log("MTFPEvent", "Invalid parameter type.");
		return null;
	}

	/**
	 * Replaces whatever the slot held, and null empties it; there is no type check and no bounds
	 * check beyond the array's own.
	 */
	public void setParameter(int index, Parameter parameter)
	{
		this.parameters[index] = parameter;
	}

	public class LongParameter extends MTFPEvent.Parameter
	{
		private long value;

		public LongParameter(long value)
		{
			super(MTFPEvent.ParameterType.LONG);
			this.value = value;
		}

		public long getValue()
		{
			return this.value;
		}
	}

	public class ObjectParameter extends MTFPEvent.Parameter
	{
		private Object value;

		public ObjectParameter(Object value)
		{
			super(MTFPEvent.ParameterType.OBJECT);
			this.value = value;
		}

		public Object getValue()
		{
			return this.value;
		}
	}

	public class StringParameter extends MTFPEvent.Parameter
	{
		private String value;

		public StringParameter(String value)
		{
			super(MTFPEvent.ParameterType.STRING);
			this.value = value;
		}

		public String getValue()
		{
			return this.value;
		}
	}

	public class FloatParameter extends MTFPEvent.Parameter
	{
		private float value;

		public FloatParameter(float value)
		{
			super(MTFPEvent.ParameterType.FLOAT);
			this.value = value;
		}

		public float getValue()
		{
			return this.value;
		}
	}

	public class IntegerParameter extends MTFPEvent.Parameter
	{
		private int value;

		public IntegerParameter(int value)
		{
			super(MTFPEvent.ParameterType.INTEGER);
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}
	}

	public class BooleanParameter extends MTFPEvent.Parameter
	{
		private boolean value;

		public BooleanParameter(boolean value)
		{
			super(MTFPEvent.ParameterType.BOOLEAN);
			this.value = value;
		}

		public boolean getValue()
		{
			return this.value;
		}
	}

	public class Parameter
	{
		private MTFPEvent.ParameterType type;

		public Parameter(MTFPEvent.ParameterType type)
		{
			this.type = type;
		}

		/**
		 * Maps the enum to the matching public int code, e.g. STRING gives TYPE_STRING, which is 3
		 * with the initial values.
		 */
		public int getTypeId(){
			int typeId;
			switch(this.type){
			case BOOLEAN:
				typeId = MTFPEvent.TYPE_BOOLEAN;
				break;
			case INTEGER:
				typeId =  MTFPEvent.TYPE_INTEGER;
				break;
			case FLOAT:
				typeId =  MTFPEvent.TYPE_FLOAT;
				break;
			case STRING:
				typeId = MTFPEvent.TYPE_STRING;
				break;
			case OBJECT:
				typeId = MTFPEvent.TYPE_OBJECT;
				break;
			case LONG:
				typeId = MTFPEvent.TYPE_LONG;
				break;
			default:
				typeId =MTFPEvent.TYPE_INVALID;
			}
			return typeId;
		}
	}

	/**
	 * The order of these values does not set the codes; getTypeId maps each one explicitly.
	 */
	public enum ParameterType {
		BOOLEAN,INTEGER,FLOAT,STRING,OBJECT,LONG;
	}
}
