/*
 * Stand-in for the host platform's data model of a form: the values and entry rows a person
 * sees and edits.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * Declares only part of the platform's data model interface. The platform's interface also has
 * methods such as beginInit and endInit, which this stub leaves to AbstractFormDataModel.
 */
public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    IDataEntityProperty getProperty(String name);

    void updateEntryCache(DynamicObjectCollection rows);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    MainEntityType getDataEntityType();

    void deleteEntryData(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryRows(String entry, int[] rows);

    void filterEntry(String entry, EntryQueryParam param);
}
