[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/radio1
Title1=Stub Radio One
Length1=-1
File2=http://localhost:8765/stream/radio2
Title2=Stub Radio Two
Length2=-1
Version=2
