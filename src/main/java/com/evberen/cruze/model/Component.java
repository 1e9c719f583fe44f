/*
 * Holds one device component: type, name, number, owning device id, database id, an editable flag
 * and an int of specific parameters. cloneComponent copies it, isIdentical compares type and name,
 * and diff and update work as a pair. In a diff result, type 255 and a null name mean "unchanged",
 * and update skips those values, so applying a diff changes only the fields that differed.
 */
package com.evberen.cruze.model;

public class Component {

    private int componentType;
    private String componentName;
    private int number; // component number
    private long deviceId; // to which device does component belong
    private long id; // component in db id
    private boolean typeEditable;
    private int specificParams;

    public int getComponentType() {
        return componentType;
    }

    public void setComponentType(int componentType) {
        this.componentType = componentType;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isTypeEditable() {
        return typeEditable;
    }

    public void setTypeEditable(boolean typeEditable) {
        this.typeEditable = typeEditable;
    }

    public int getComponentSpecificParams() {
        return specificParams;
    }

    public void setComponentSpecificParams(int componentSpecificParams) {
        this.specificParams = componentSpecificParams;
    }

    /**
     * Copies every field; componentName must be non-null, because new String(null) throws.
     */
    public Component cloneComponent() {
        Component clone = new Component();
        clone.setComponentType(componentType);
        clone.setTypeEditable(typeEditable);
        clone.setComponentSpecificParams(specificParams);
        clone.setDeviceId(deviceId);
        clone.setId(id);
        clone.setNumber(number);
        clone.setComponentName(new String(componentName));
        return clone;
    }

    /**
     * Components are identical if type and name are the same.
     * @param component to compare
     * @return true if type and name match
     */
    public boolean isIdentical(Component component) {
        // Ignores number, ids, the editable flag and the parameters. Throws if this component's
        // name is null.
        if(componentType==component.getComponentType() && componentName.equals(component.getComponentName()))
            return true;
        return false;
    }

    /**
     * Replace properties with new properties
     * @param component
     */
    public void update(Component component){
        // 255 and null act as "keep current" markers, as set by diff.
        if(component.getComponentType()!=255)
            componentType=component.getComponentType();
        if(component.getComponentName()!=null)
            componentName=new String(component.getComponentName());
    }

    /**
     * Returns null when type and name both match. Otherwise it returns a partial component with
     * the other's number, the new type or 255, and the new name or null. Example: this (2,"Lamp")
     * against (2,"Desk") gives type 255 and name "Desk". deviceId, id, typeEditable and the
     * parameters stay at their defaults.
     */
    public Component diff(Component component) {
        Component diff=null;
        if(componentType!=component.getComponentType()) {
            diff=new Component();
            diff.setNumber(component.getNumber());
            diff.setComponentType(component.getComponentType());
            // A null name tells update to keep the name, unless the name check below sets it.
            diff.setComponentName(null);
        }
        if(!componentName.equals(component.getComponentName())){
            if(diff==null) {
                diff = new Component();
                diff.setNumber(component.getNumber());
                // The type matched, so 255 tells update to keep it.
                diff.setComponentType(255);
            }
            diff.setComponentName(new String(component.getComponentName()));
        }
        return diff;
    }
}
