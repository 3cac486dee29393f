-- <source> (<id>): write the custom change below

