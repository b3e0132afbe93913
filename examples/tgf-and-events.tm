# A TGF observation and three event reports, for the README's start command.
# Each block is one TM packet; see README.md for the format.

Data Field Header.Service Type = 5
Packet Data.Event ID = 40050
Packet Data.Event Data.Trigger Window Flags.LED Short Window 1 = true
Packet Data.Event Data.Trigger Window Flags.LED Short Window 2 = false
Packet Data.Event Data.Trigger Window Flags.LED Short Window 3 = false
Packet Data.Event Data.Trigger Window Flags.LED Long Window = false
Packet Data.Event Data.Trigger Window Flags.HED Short Window 1 = false
Packet Data.Event Data.Trigger Window Flags.HED Short Window 2 = false
Packet Data.Event Data.Trigger Window Flags.HED Short Window 3 = false
Packet Data.Event Data.Trigger Window Flags.HED Long Window = true
Packet Data.Event Data.Trigger Window Flags.Trigger From MMIA Enabled = true
Packet Data.Event Data.Trigger Window Flags.Trigger From MMIA Received = true
Packet Data.Event Data.MMIA Trigger Time.TCP Count = 1002
Packet Data.Event Data.MMIA Trigger Time.Current DPU Timer Value = 4242

# CZT count on DAU 1, BGO count on DAU 2; the BGO count triggered.
Data Field Header.Service Type = 160
Packet Header.Sequence Flags = 3
Packet Data.Observation Data = 6b2507c280000000000003e9000003ea000000000000004d006400650066006700c800c900ca00cb012c012d012e012f0190019101920193000000000000000000000000000000000000000081c0000000000000000000000000000000000b000000001500000000000099117d00d431000003ea0000109200000002000001854b203039000099117d00d43100000000

Data Field Header.Service Type = 5
Packet Data.Event ID = 40170
Packet Data.Event Data.Current Trigger Thresholds.LED Short Window 1 = 11
Packet Data.Event Data.Current Trigger Thresholds.LED Short Window 2 = 12
Packet Data.Event Data.Current Trigger Thresholds.LED Short Window 3 = 13
Packet Data.Event Data.Current Trigger Thresholds.LED Long Window = 14
Packet Data.Event Data.Current Trigger Thresholds.HED Short Window 1 = 21
Packet Data.Event Data.Current Trigger Thresholds.HED Short Window 2 = 22
Packet Data.Event Data.Current Trigger Thresholds.HED Short Window 3 = 23
Packet Data.Event Data.Current Trigger Thresholds.HED Long Window = 24
Packet Data.Event Data.Previous Trigger Thresholds.LED Short Window 1 = 10
Packet Data.Event Data.Previous Trigger Thresholds.LED Short Window 2 = 10
Packet Data.Event Data.Previous Trigger Thresholds.LED Short Window 3 = 10
Packet Data.Event Data.Previous Trigger Thresholds.LED Long Window = 10
Packet Data.Event Data.Previous Trigger Thresholds.HED Short Window 1 = 20
Packet Data.Event Data.Previous Trigger Thresholds.HED Short Window 2 = 20
Packet Data.Event Data.Previous Trigger Thresholds.HED Short Window 3 = 20
Packet Data.Event Data.Previous Trigger Thresholds.HED Long Window = 20

Data Field Header.Service Type = 5
Packet Data.Event ID = 40290
Packet Data.Event Data.Nof Scheduling Errors = 2
Packet Data.Event Data.Errors.0.Task ID = 7
Packet Data.Event Data.Errors.0.Error Type = 2
Packet Data.Event Data.Errors.0.Response Time = 150
Packet Data.Event Data.Errors.1.Task ID = 9
Packet Data.Event Data.Errors.1.Error Type = 1
