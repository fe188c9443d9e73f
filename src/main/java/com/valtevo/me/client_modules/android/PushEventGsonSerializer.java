/*
 * Converts push events to and from JSON with one Gson instance built per serializer. The exclusion
 * strategy drops client-only UserEvent fields, the sourceEvent field of the two reference
 * translator blocks and every value of four helper types, so only the remaining data is written.
 * Fields declared as ContentBlock, Action or WebActionProperties get a "type" tag on writing, and
 * the matching deserializers read that tag to pick the concrete class. Content snippets carry no
 * tag and are told apart by whether a "rating" key is present. After parsing, fromJson attaches
 * the position cache that the exclusions keep out of the JSON.
 */
package com.valtevo.me.client_modules.android;

import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeClientMetaDataInterpreter;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.ReferenceTranslatorPictureDominatedContentBlock;
import com.valtevo.me.client_modules.shared.content_aloqame.ReferenceTranslatorTextDominatedContentBlock;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.IPositionCache;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.InputFormWebActionProperties;
import com.valtevo.me.shared.events.NoAction;
import com.valtevo.me.shared.events.PartnerTransactionWebActionProperties;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.RatingContentSnippet;
import com.valtevo.me.shared.events.ReferenceContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;
import com.valtevo.me.shared.events.ShowOnMapAction;
import com.valtevo.me.shared.events.SignalAction;
import com.valtevo.me.shared.events.SmsAction;
import com.valtevo.me.shared.events.StoreAction;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.TrackingWebActionProperties;
import com.valtevo.me.shared.events.UserEvent;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.me.shared.events.WebActionProperties;
import com.valtevo.trax.client.io.IClientSerialisablePrototypeFactory;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PushEventGsonSerializer {
	/**
	 * Built once in the constructor and shared by toJson and fromJson; it carries all the
	 * exclusion rules and type adapters defined below.
	 */
	private Gson gson;
	
	public PushEventGsonSerializer() {
		gson = createGsonObject();
	}

	public String toJson(IPushEvent src) {
		// Gson picks adapters by the runtime class of src, and the finished JSON is logged through
		// AqLog.w before it is returned.
		String result = gson.toJson(src);
		AqLog.w(this, result);
		return result;
	}
	
	public PushEvent fromJson(String pushEventJson) {
		// Values of type IPositionCache are skipped by shouldSkipClass, so the parsed event has no
		// cache until one is set below.
		PushEvent pushEvent = gson.fromJson(pushEventJson, PushEvent.class);
		
		// The cache comes from the content controller of the PushPluginController singleton; if
		// the singleton is some other IPluginController, the parsed event is dropped and null is
		// returned.
		IPluginController iPController = PushPluginController.instance();
		if (!(iPController instanceof PushPluginController)) { 
			AqLog.w(this, "IPluginController is not and PushPluginController -> can't load favorite");
			pushEvent = null;
		} else {
			PushPluginController controller = ((PushPluginController)iPController);
			pushEvent.setPositionCache(controller.getContentController());
		}
		
		return pushEvent;
		
	}
	
	private Gson createGsonObject() {
		// registerTypeAdapter binds each adapter to exactly the named type, so it applies to
		// fields declared as that type and not to fields declared as a subclass; serializeNulls
		// makes every field that is not excluded appear in the output, with null written as a JSON
		// null.
		return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
					
					public boolean shouldSkipField(FieldAttributes f) {
						
						// isAssignableFrom makes these names apply to fields declared in UserEvent
						// or any subclass of it; a field with one of these names declared in
						// another class is still written.
						if (UserEvent.class.isAssignableFrom(f.getDeclaringClass())) {
							if (f.getName().equals("guiBlockList")
									|| f.getName().equals("guiContentBlocks")
									|| f.getName().equals("localContentBlocks")
									|| f.getName().equals("containedPartnerPrograms")
									|| f.getName().equals("tmpHeadline")
									|| f.getName().equals("localContentBlocks")
									|| f.getName().equals("socialInfo")
									|| f.getName().equals("receivedAt")
									|| f.getName().equals("tmpDistanceString")
									|| f.getName().equals("subscriptionIDobject")
									|| f.getName().equals("keepLocks")
									|| f.getName().equals("distanceID")
									|| f.getName().equals("outdated")
									|| f.getName().equals("currentDistance")
									|| f.getName().equals("tmpDistanceAccuracy")
									|| f.getName().equals("contentCode")
									|| f.getName().equals("triggerDistanceMeters")
									|| f.getName().equals("accessTokenWithResolver")
									|| f.getName().equals("onShowDetails")
									|| f.getName().equals("onReceive")
									|| f.getName().equals("extensionData")
									|| f.getName().equals("onDelete")
									|| f.getName().equals("deepHash")
									|| f.getName().equals("contentSnippet"))
								return true;
						}
						else if(f.getDeclaringClass()==ReferenceTranslatorPictureDominatedContentBlock.class || f.getDeclaringClass()==ReferenceTranslatorTextDominatedContentBlock.class){
							// Here the declaring class must match one of the two exactly, so a
							// subclass that declares its own sourceEvent field is not covered.
							if(f.getName().equals("sourceEvent"))
								return true;
						}
						return false;
					}

					// A skipped class makes Gson ignore every field whose declared type is one of
					// these four, both when writing and when reading.
					public boolean shouldSkipClass(Class<?> clazz) {
						if (clazz == ValtevoMeClientMetaDataInterpreter.class || clazz == Service.class || clazz== IClientSerialisablePrototypeFactory.class || clazz == IPositionCache.class)
							return true;
						return false;
					}
				})
				.registerTypeAdapter(AContentSnippet.class, new ContentSnippetDeserializer())
				.registerTypeAdapter(ContentBlock.class, new ContentBlockSerializer())
				.registerTypeAdapter(ContentBlock.class, new ContentBlockDeserializer())
				.registerTypeAdapter(Action.class, new ActionSerializer())
				.registerTypeAdapter(Action.class, new ActionDeserializer())
				.registerTypeAdapter(WebActionProperties.class, new WebActionPropertiesSerializer())
				.registerTypeAdapter(WebActionProperties.class, new WebActionPropertiesDeserializer())
				.serializeNulls().create();
	}
	
	/**
	 * Used only when reading fields declared as AContentSnippet; writing uses Gson's reflective
	 * output, so the subtype has to be inferred from the content.
	 */
	private class ContentSnippetDeserializer implements JsonDeserializer<AContentSnippet>{
		public AContentSnippet deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

            if (jsonElement.isJsonObject()) {
                final JsonObject object = (JsonObject) jsonElement;
                // An object holding a "rating" key becomes a RatingContentSnippet and any other
                // object a TextContentSnippet; an element that is not an object gives null.
                if (object.has("rating")) {
                    return jsonDeserializationContext.deserialize(jsonElement, RatingContentSnippet.class);
                }else{
                    return jsonDeserializationContext.deserialize(jsonElement, TextContentSnippet.class);
                }
            }
            return null;
		}
	}
	
	/**
	 * Reads the numeric tag written by ContentBlockSerializer; delegating with a concrete class
	 * does not come back here, because the adapter is bound to ContentBlock itself only.
	 */
	private class ContentBlockDeserializer implements JsonDeserializer<ContentBlock>{
		public ContentBlock deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

            if (jsonElement.isJsonObject()) {
                final JsonObject object = (JsonObject) jsonElement;
                if (object.has("type")) {
                	// type codes as written by ContentBlockSerializer
                	byte contentBlockType = object.getAsJsonPrimitive("type").getAsByte();
                	// Codes 0, 1, 2, 3 and 5 each select one block class; any other code, such as
                	// 4, falls out of the switch and yields null, and so do a missing tag and an
                	// element that is not an object.
                	switch(contentBlockType){
						case 0:
							return jsonDeserializationContext.deserialize(jsonElement,
									ReferenceContentBlock.class);
						case 1:
							return jsonDeserializationContext.deserialize(jsonElement,
									ReviewContentBlock.class);
						case 2:
							return jsonDeserializationContext.deserialize(jsonElement,
									TextDominatedContentBlock.class);
						case 3:
							return jsonDeserializationContext.deserialize(jsonElement,
									PictureDominatedContentBlock.class);
						case 5:
							return jsonDeserializationContext.deserialize(jsonElement,
									CommentsContentBlock.class);
					}
                }
            }
            return null;
		}
	}
	
	/**
	 * Writes the block with the reflective output of its runtime class, then adds the byte from
	 * getContentBlockType as "type"; ContentBlockDeserializer switches on that same number, so the
	 * two must change together.
	 */
	private class ContentBlockSerializer implements JsonSerializer<ContentBlock>{
		public JsonElement serialize(ContentBlock contentBlock, Type type, JsonSerializationContext jsonSerializationContext) {
			// For a subclass instance the context serializes by runtime class, which has no
			// adapter registered here, so this serializer is not called again.
			JsonObject result = (JsonObject) jsonSerializationContext.serialize(contentBlock);
			byte contentBlockType = contentBlock.getContentBlockType();
			result.addProperty("type", contentBlockType);
			return result;
		}
	}
	
	/**
	 * Uses the same tagging scheme as ContentBlockSerializer, but takes the number from
	 * getActionType; ActionDeserializer must agree on every code.
	 */
	private class ActionSerializer implements JsonSerializer<Action> {
	    public JsonElement serialize(Action action, Type type, JsonSerializationContext jsonSerializationContext) {
	    	JsonObject result = (JsonObject)jsonSerializationContext.serialize(action);
	    	byte actionType = action.getActionType();
	    	result.addProperty("type", actionType);
	    	return result;
	    }
	}
	
	private class ActionDeserializer implements JsonDeserializer<Action> {

		public Action deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
			
            if (jsonElement.isJsonObject()) {
                final JsonObject object = (JsonObject) jsonElement;
                if (object.has("type")) {
                	// type codes as written by ActionSerializer
                	byte actionType = object.getAsJsonPrimitive("type").getAsByte();
                	// Codes 0 to 3 and 5 to 9 each select one Action subclass; every other code, a
                	// missing "type" key and an element that is not an object all give null.
                	switch (actionType) {
						case 0:
							return jsonDeserializationContext.deserialize(jsonElement, WebAction.class);
						case 1:
							return jsonDeserializationContext.deserialize(jsonElement, SignalAction.class);
						case 2:
							return jsonDeserializationContext.deserialize(jsonElement, NoAction.class);
						case 3:
							return jsonDeserializationContext.deserialize(jsonElement, ActionList.class);
						case 5:
							return jsonDeserializationContext.deserialize(jsonElement, CallAction.class);
						case 6:
							return jsonDeserializationContext.deserialize(jsonElement, SmsAction.class);
						case 7:
							return jsonDeserializationContext.deserialize(jsonElement, ShowOnMapAction.class);
						case 8:
							return jsonDeserializationContext.deserialize(jsonElement, EMailAction.class);
						case 9:
							return jsonDeserializationContext.deserialize(jsonElement, StoreAction.class);
						default:
							return null;
					}
                }else{
                    return null;
                }
            }else{
            	return null;
            }
		}
	}
	/**
	 * Tags with the simple class name instead of a number, so renaming one of the property classes
	 * changes the JSON and stops older JSON from resolving to that class.
	 */
	private class WebActionPropertiesSerializer implements JsonSerializer<WebActionProperties>{
		public JsonElement serialize(WebActionProperties webActionProperties, Type type, JsonSerializationContext jsonSerializationContext) {
	    	JsonObject result = (JsonObject)jsonSerializationContext.serialize(webActionProperties);
	    	if (webActionProperties != null)
	    		result.addProperty("type", webActionProperties.getClass().getSimpleName());
	    	return result;
	    }
	}
	
	private class WebActionPropertiesDeserializer implements JsonDeserializer<WebActionProperties>	{
		public WebActionProperties deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
		{
            if (jsonElement.isJsonObject()) 
            {
                final JsonObject object = (JsonObject) jsonElement;
                if (object.has("type")) 
                {
                	// The tag is compared with the simple names of the three known subclasses; any
                	// other name, for example "WebActionProperties" itself, gives null, as does a
                	// missing tag.
                	String propertyType = object.getAsJsonPrimitive("type").getAsString();
                	if (propertyType.equals(PartnerTransactionWebActionProperties.class.getSimpleName()))
    				{
    					return jsonDeserializationContext.deserialize(jsonElement, PartnerTransactionWebActionProperties.class);
    				}
					else if (propertyType.equals(TrackingWebActionProperties.class.getSimpleName()))
    				{
    					return jsonDeserializationContext.deserialize(jsonElement, TrackingWebActionProperties.class);
    				}
					else if (propertyType.equals(InputFormWebActionProperties.class.getSimpleName()))
    				{
    					return jsonDeserializationContext.deserialize(jsonElement, InputFormWebActionProperties.class);
    				}
                }
            }
			return null;
		}
	}
}
