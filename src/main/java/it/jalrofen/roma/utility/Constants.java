package it.jalrofen.roma.utility;

public class Constants {

	public static class FakeCategories {
		/**
		 * Home's fixed entries in their order: events, route planner, timetables, taxi.
		 */
		public static final int[] fakeCategories = {-6, -3, -4, -5};
	}
}
