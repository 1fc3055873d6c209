/*
 * Holds four mutable ints, all zero unless passed to the second constructor.
 */
package trader;

final class Slot
{

	int first;
	int second;
	int third;
	int fourth;

	Slot()
	{
		first = 0;
		second = 0;
		third = 0;
		fourth = 0;
	}

	Slot(int A, int B, int C, int D)
	{
		first = A;
		second = B;
		third = C;
		fourth = D;
	}
}
