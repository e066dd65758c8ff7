-- Two countries of the classifier and a DT declaration whose ware has a country field
insert into Instance (id, type) values (811040101, 100);
insert into Instance (id, type) values (811040102, 100);
insert into CountryTS (id, code, alpha2, short, onDate) values (811040101, 'J91', 'X1', 'COUNTRY ONE', '2000-01-01');
insert into CountryTS (id, code, alpha2, short, onDate) values (811040102, 'J92', 'X2', 'COUNTRY TWO', '2000-01-01');
insert into Instance (id, type) values (811040001, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811040001, 'J-LOOKUP', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811040011, 1110, 811040001, 1, 1, 'Bolts');
-- an EPI air declaration (airport field sync)
insert into Instance (id, type) values (811050001, 4204);
insert into EpiDeclaration (id, outNumber, declarationDate) values (811050001, 'J-SYNC', '2001-01-01');
-- The controls of the fields: a tariff code with two additional units, a vehicle, a DT of
-- now with a transport row, a TD of a German carrier, a road and an air consignment
insert into Instance (id, type) values (811060101, 181);
insert into Nomenclature (id, code, unitCode, unitCode3, onDate) values (811060101, '2202100000', '112', '796', '2000-01-01');
insert into Instance (id, type) values (811060102, 156);
insert into TransportRecord (id, transportIdentifier, countryCode, countryAlpha2, typeTransportCode, markiTSCode, markiTSName, onDate) values (811060102, 'AB1234-7', '112', 'BY', '31', '222', 'VOLVO', '2000-01-01');
insert into Instance (id, type) values (811060002, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811060002, 'J-SYNC', '2024-01-01');
insert into DTDATransportMeans (id, declaration, sortIndex) values (811060021, 811060002, 1);
insert into Instance (id, type) values (811060003, 3516);
insert into TDDeclaration (id, declarationDate, carrierOrgRegCountryCodeCode) values (811060003, '2024-01-01', '276');
insert into Instance (id, type) values (811060004, 4202);
insert into EpiDeclaration (id, outNumber, declarationDate) values (811060004, 'J-SYNC', '2024-01-01');
insert into EpiWareConsignment (id, type, declaration) values (811060041, 4221, 811060004);
insert into EpiWareConsignment (id, type, declaration) values (811060051, 4223, 811050001);
-- The delivery office of a TD consignment: border offices of two countries
insert into Instance (id, type) values (811070001, 3516);
insert into TDDeclaration (id, declarationDate) values (811070001, '2024-01-01');
insert into TDWareConsignment (id, type, declaration, sortIndex, deliveryCustomsCountryAlpha2) values (811070011, 3611, 811070001, 1, 'X7');
insert into Instance (id, type) values (811070101, 132);
insert into Instance (id, type) values (811070102, 132);
insert into CommonBorderCustoms (id, code, countryCodeLit, onDate) values (811070101, 'J71', 'X7', '2000-01-01');
insert into CommonBorderCustoms (id, code, countryCodeLit, onDate) values (811070102, 'J72', 'X8', '2000-01-01');
