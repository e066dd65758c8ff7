-- A TD declaration with a consignment, a carrier with its driver and a transport means
insert into Instance (id, type) values (707120001, 3516);
insert into TDDeclaration (id, outNumber, declarationDate, senderName2, driverSurname2) values (707120001, 'SEARCH-FIELDS', '2001-01-01', 'old sender', 'old driver');
insert into TDWareConsignment (id, type, declaration, sortIndex, senderName, recipientName) values (707120011, 3610, 707120001, 1, 'Sender Ltd', 'Recipient JSC');
insert into TDCarrierDetails (id, declaration, sortIndex, carrierOrgName) values (707120021, 707120001, 1, 'Carrier LLC');
insert into TDDriverDetails (id, carrierDetails, sortIndex, surname) values (707120031, 707120021, 1, 'Ivanov');
insert into TDDATransportMeans (id, declaration, sortIndex, transportRecordTransportIdentifier) values (707120041, 707120001, 1, 'AB1234-7');
