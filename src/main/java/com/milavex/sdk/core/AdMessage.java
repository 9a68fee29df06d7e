/*
 * Protobuf-style message describing one ad's creative: id, image list, video, title, description,
 * button text and icon URL, plus the unknown fields handed to the ProtoMessage base. All fields
 * are final and are set only in the constructor. The shared ADAPTER is passed to the base class,
 * and the Parcelable CREATOR is built from it. equals, hashCode and toString each cover every
 * field, so two messages are equal only when their unknown fields and all seven values match.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

import java.util.List;

public final class AdMessage extends ProtoMessage {
    public final String id;
    public final List images;
    public final VideoInfo video;
    public final String title;
    public final String description;
    public final String buttonText;
    public final String iconUrl;
  
    public AdMessage(final String id,
                    final List images,
                    final VideoInfo video,
                    final String title,
                    final String description,
                    final String buttonText,
                    final String iconUrl,
                    final UnknownFieldSet unknownFields) {
        super(ADAPTER, unknownFields);
        this.id = id;
        // The list is copied through ProtoUtils.immutableCopyOf under the label "img", the same
        // label toString uses; equals, hashCode and toString dereference images without a null
        // check.
        this.images = ProtoUtils.immutableCopyOf("img", images);
        this.video = video;
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
        this.iconUrl = iconUrl;
    }
    
    @Override
    public boolean equals(Object other) {
        // Identity short-circuit; any object that is not an AdMessage, including null, falls
        // through to false.
        if (other == this) {
            return true;
        }
        else if ((other instanceof AdMessage)) {
            AdMessage otherMessage = (AdMessage)other;
            // Nullable fields go through ProtoUtils.equal, while images uses List.equals, so both
            // element order and element equality matter.
            if ((unknownFields().equals(otherMessage.unknownFields())) 
                && (ProtoUtils.equal(this.id, otherMessage.id)) 
                && (this.images.equals(otherMessage.images)) 
                && (ProtoUtils.equal(this.video, otherMessage.video)) 
                && (ProtoUtils.equal(this.title, otherMessage.title)) 
                && (ProtoUtils.equal(this.description, otherMessage.description)) 
                && (ProtoUtils.equal(this.buttonText, otherMessage.buttonText)) 
                && (ProtoUtils.equal(this.iconUrl, otherMessage.iconUrl))) {
                return true;
            }
        }
        return false;
    }
   
    @Override
    public int hashCode() {
        // The result is cached in cachedHashCode, where 0 means not yet computed, so a message
        // whose fields fold to exactly 0 is recomputed on each call.
        int hashCode = this.cachedHashCode;
        if (hashCode == 0) {
            String str = this.id;
            
            // Folds the fields with multiplier 37 in the order id, images, video, title,
            // description, buttonText, iconUrl, and a null field adds 0; with every nullable field
            // null this gives (u*37*37 + i)*37^5, where u is the unknown-field hash and i the
            // images hash.
            hashCode = unknownFields().hashCode() * 37 + (str != null ? str.hashCode() : 0);
            hashCode = hashCode * 37 + this.images.hashCode();
            hashCode = hashCode * 37;
            VideoInfo videoObj = this.video;
            hashCode += (videoObj != null ? videoObj.hashCode() : 0);
            
            hashCode *= 37;
            String str2 = this.title;
            
            hashCode += (str2 != null ? str2.hashCode() : 0);
            hashCode *= 37;
            str2 = this.description;
            hashCode += (str2 != null ? str2.hashCode() : 0);

            hashCode *= 37;
            str2 = this.buttonText;
            hashCode += (str2 != null ? str2.hashCode() : 0);
            hashCode *= 37;
            str2 = this.iconUrl;
            hashCode += (str2 != null ? str2.hashCode() : 0);
            this.cachedHashCode = hashCode;
        }
        return hashCode;
    }
   
    @Override
    public String toString() {
        StringBuilder sbBuilder = new StringBuilder();
        // Each present field is appended with a leading ", ", so no separator logic is needed
        // between entries.
        if (id != null) {
            
            sbBuilder.append(", id=");
            sbBuilder.append(id);
        }
        if (!images.isEmpty()) {
            sbBuilder.append(", img=");
            sbBuilder.append(images);
        }
        if (video != null) {
            sbBuilder.append(", video=");   
            sbBuilder.append(video);    
        }
        
        if (title != null) {
            sbBuilder.append(", title=");
            sbBuilder.append(title);
        }
        if (description != null) {
            sbBuilder.append(", desc=");
            sbBuilder.append(description);
        }
        if (buttonText != null) {
            sbBuilder.append(", button=");
            sbBuilder.append(buttonText);
           
        }
        if (iconUrl != null){
            sbBuilder.append(", icon=");
            sbBuilder.append(iconUrl);
        }
        
        // Replaces the first ", " with "Adm{"; when every field is absent and images is empty the
        // builder is empty, replace clamps its end to 0, and the result is "Adm{}".
        sbBuilder.replace(0, 2, "Adm{");
        sbBuilder.append('}');
        return sbBuilder.toString();
    }

    /**
     * Declared before CREATOR, so it is already set when newCreator reads it during static
     * initialisation.
     */
    public static final ProtoAdapter ADAPTER = new AdMessageAdapter();

    public static final Parcelable.Creator<AdMessage> CREATOR 
        = com.milavex.sdk.share.proto.ProtoMessage.newCreator(ADAPTER);
    
    private static final long serialVersionUID = 0L;
}
