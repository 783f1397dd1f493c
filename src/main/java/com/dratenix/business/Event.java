package com.dratenix.business;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cette classe peut être utilisée pour mémoriser des informations relatives à des évènements
 * particuliers.
 */
public class Event implements Parcelable
{
    /**
     * Must read exactly what writeToParcel writes: one string array of two entries, the name and
     * then the logo.
     */
    public static Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event[] newArray(int size)
        {
            return new Event[size];
        }

        @Override
        public Event createFromParcel(Parcel source)
        {
            String[] temp = new String[2];
            // readStringArray needs an array of the written length, which is two here.
            source.readStringArray(temp);

            Event e = new Event();

            e.setName(temp[0]);
            // temp[1] is a String, so the String overload runs and a null logo stays null.
            e.setLogo(temp[1]);

            return e;
        }
    };

    private String _name;
    private Uri _logo;

    /**
     * Retourne le nom de l'évènement actuel.
     *
     * @return La chaîne représentant le nom de l'évènement.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Assigne le nom de l'évènement.
     *
     * @param name Le nom de l'évènement.
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Retourne le logo de l'évènement.
     *
     * @return L'Uri du logo de l'évènement.
     */
    public Uri getLogo()
    {
        return _logo;
    }

    /**
     * Assigne le logo de l'évènement.
     *
     * @param logo L'Uri du logo de l'évènement.
     */
    public void setLogo(Uri logo)
    {
        _logo = logo;
    }

    /**
     * Analyse une string représentant une Uri pour assigner le logo de l'évènement.
     *
     * @param logo Une chaîne au format Uri pointant vers le logo de l'évènement.
     */
    public void setLogo(String logo)
    {
        _logo = logo != null ? Uri.parse(logo) : null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        String[] temp = new String[2];

        temp[0] = _name;
        // The logo travels as its string form and is parsed again on read.
        temp[1] = _logo != null ? _logo.toString() : null;

        dest.writeStringArray(temp);
    }
}
