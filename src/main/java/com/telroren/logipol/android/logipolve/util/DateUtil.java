package com.telroren.logipol.android.logipolve.util;

import com.telroren.logipol.android.logipolve.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Outils de calcul et de conversion des dates
 */
public class DateUtil {

	/**
	 * Date-time format of the MIF XML (xs:dateTime without time zone).
	 */
	private static final String FORMAT_DATE_MIF = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Reads a date sent by the servers or stored in the lists, in the application's formats:
	 * "dd/MM/yyyy HH:mm" first, then "dd/MM/yyyy". Anything else, "" included, gives null.
	 */
	public static Date toDate(String date) {
		try {
			return Constants.DATE_TIME_FORMAT.parse(date);
		} catch (ParseException e) {
			try {
				return Constants.DATE_FORMAT.parse(date);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/**
	 * Formats a date for the MIF XML, for example 2024-03-12T14:05:00.
	 */
	public static String toStringDateMif(Date date) {
		return new SimpleDateFormat(FORMAT_DATE_MIF).format(date);
	}

	/**
	 * Parses value with the given pattern, for example ("800101", "yyMMdd"). null when the value
	 * does not match.
	 */
	public static Date getDateAvecFormat(String value, String format) {
		try {
			return new SimpleDateFormat(format).parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adds years (negative to go back). With effaceHeure the result is set to midnight, so
	 * comparisons with it are made by day.
	 */
	public static Date ajouteAnnees(Date date, int annees, boolean effaceHeure) {
		Date resultat = ajoute(date, Calendar.YEAR, annees);
		return effaceHeure ? effaceHeure(resultat) : resultat;
	}

	public static Date ajouteMois(Date date, int mois) {
		return ajoute(date, Calendar.MONTH, mois);
	}

	public static Date ajouteJours(Date date, int jours) {
		return ajoute(date, Calendar.DAY_OF_MONTH, jours);
	}

	public static Date ajouteMinutes(Date date, int minutes) {
		return ajoute(date, Calendar.MINUTE, minutes);
	}

	/**
	 * Same day at 00:00:00.000.
	 */
	public static Date effaceHeure(Date date) {
		Calendar cal = calendrier(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static int getYear(Date date) {
		return calendrier(date).get(Calendar.YEAR);
	}

	/**
	 * The month is zero-based, as in Calendar: January gives 0.
	 */
	public static int getMonth(Date date) {
		return calendrier(date).get(Calendar.MONTH);
	}

	public static int getDay(Date date) {
		return calendrier(date).get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Age in full years today: a birthday not yet reached this year does not count.
	 */
	public static int getAge(Date dateNaissance) {
		Calendar naissance = calendrier(dateNaissance);
		Calendar aujourdhui = Calendar.getInstance();

		int age = aujourdhui.get(Calendar.YEAR) - naissance.get(Calendar.YEAR);
		if (aujourdhui.get(Calendar.MONTH) < naissance.get(Calendar.MONTH)
				|| (aujourdhui.get(Calendar.MONTH) == naissance.get(Calendar.MONTH)
				&& aujourdhui.get(Calendar.DAY_OF_MONTH) < naissance.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Number of calendar months from debut to fin, days ignored: 31/01 to 01/03 gives 2.
	 */
	public static int getNbMoisDifferent(Date debut, Date fin) {
		return (getYear(fin) - getYear(debut)) * 12 + getMonth(fin) - getMonth(debut);
	}

	/**
	 * True when the date is on another day than today.
	 */
	public static boolean isDateDifferent(Date date) {
		return !effaceHeure(date).equals(effaceHeure(new Date()));
	}

	/**
	 * True when the two dates differ in hour or minute; the day is not compared.
	 */
	public static boolean isTimeDifferent(Date date1, Date date2) {
		Calendar c1 = calendrier(date1);
		Calendar c2 = calendrier(date2);
		return c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)
				|| c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE);
	}

	private static Calendar calendrier(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	private static Date ajoute(Date date, int champ, int nombre) {
		Calendar cal = calendrier(date);
		cal.add(champ, nombre);
		return cal.getTime();
	}
}
