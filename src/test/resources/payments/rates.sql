insert into Instance (id, type) values (9182400071, (select id from Type where name = 'RefinancingRateClassifier')), (9182400072, (select id from Type where name = 'RefinancingRateClassifier'))
insert into RefinancingRate (id, rate, onDate, offDate) values (9182400071, 10, '2019-01-01', '2019-06-30'), (9182400072, 9.5, '2019-07-01', '2019-12-31')
