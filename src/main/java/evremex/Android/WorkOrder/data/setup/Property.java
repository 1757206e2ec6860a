/*
 * Represents a property that owns its units and buildings. Each child is stored twice: once in an
 * insertion-ordered list and once in a TreeMap keyed by the lowercase code, so containment checks
 * ignore case. Because the add methods write to both collections, they must be the only way
 * children are added if the list and map are to stay in step.
 */
package evremex.Android.WorkOrder.data.setup;

import java.util.ArrayList;
import java.util.TreeMap;

import evremex.Android.WorkOrder.utility.Common;

public class Property extends BaseLookupItem {

    private String mCode;
    private String mName;
    private ArrayList<Unit> mUnits;
    private TreeMap<String, Unit> mUnitTree;
    private ArrayList<BuildingLookup> mBuildings;
    private TreeMap<String, BuildingLookup> mBuildingTree;

    public Property(String code, String name) {
        super(code, name);
        mCode = code;
        mName = name;
        mUnits = new ArrayList<>();
        mUnitTree = new TreeMap<>();
        mBuildings = new ArrayList<>();
        mBuildingTree = new TreeMap<>();
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<Unit> getUnits() {
        return mUnits;
    }

    public TreeMap<String, Unit> getUnitTree() {
        return mUnitTree;
    }

    /**
     * Requires a non-null unit code, since it calls toLowerCase on it. A duplicate code appears
     * twice in the list, but the map keeps only the later unit. For example, a unit "B2" is stored
     * under "b2".
     */
    public void addUnit(Unit unit) {
        mUnits.add(unit);
        // Key the unit by its lowercase code
        mUnitTree.put(unit.getValue().toLowerCase(), unit);
    }

    /**
     * A key that is not empty is lowercased, so "B2" and "b2" both match "b2". An empty key falls
     * back to an exact lookup, and null returns false, because the TreeMap cannot take a null key.
     */
    public boolean containsUnit(String unitKey) {
        // Unit code is case insensitive
        if (!Common.isEmpty(unitKey)) {
            return mUnitTree.containsKey(unitKey.toLowerCase());
        } else {
            return unitKey != null && mUnitTree.containsKey(unitKey);
        }
    }

    public ArrayList<BuildingLookup> getBuildings() {
        return mBuildings;
    }

    public TreeMap<String, BuildingLookup> getBuildingTree() {
        return mBuildingTree;
    }

    /**
     * Uses the same dual storage and lowercase keying as addUnit, so a duplicate building code
     * overwrites the map entry but stays in the list.
     */
    public void addBuilding(BuildingLookup building) {
        mBuildings.add(building);
        // Key the building by its lowercase code
        mBuildingTree.put(building.getValue().toLowerCase(), building);
    }

    public boolean containsBuilding(String buildingKey) {
        // Building code is case insensitive
        if (!Common.isEmpty(buildingKey)) {
            return mBuildingTree.containsKey(buildingKey.toLowerCase());
        } else {
            return buildingKey != null && mBuildingTree.containsKey(buildingKey);
        }
    }
}
